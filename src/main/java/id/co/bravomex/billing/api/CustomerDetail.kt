/*
 * Holds one customer record, the element type returned by searchByLocation, searchByName and
 * searchById, with every field a nullable String.
 */
package id.co.bravomex.billing.api

import java.io.Serializable

/**
 * Serializable works here because every property is a String, which is itself serializable.
 */
data class CustomerDetail(
    val idp: String?,
    val id: String?,
    val ip: String?,
    val port: String?,
    val nama: String?,
    val panggilan: String?,
    val alamat: String?,
    val expired: String?,
    val kontak: String?,
    val iuran: String?,
    val server: String?,
    val mac: String?,
    val tagihan: String?,
    val wa: String?,
    val status: String?,
    val odp: String?,
    val jalur: String?,
    val telegram: String?,
    val modem: String?,
    val offline: String?,
    val username: String?,
    val password: String?,
    val profile: String?,
    val created_at: String?
) : Serializable

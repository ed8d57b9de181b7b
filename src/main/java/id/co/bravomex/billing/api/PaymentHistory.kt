/*
 * Holds one payment record with every value kept as a string; only id, ip, tstamp and user are
 * non-null.
 */
package id.co.bravomex.billing.api

import java.io.Serializable

data class PaymentHistory(
    val id: String,
    val ip: String,
    val bayar: String?,
    val tstamp: String,
    val user: String,
    val note: String?,
    val merchant: String?,
    val pelanggan: String?,
    val alamat: String?,
    val kontak: String?
) : Serializable

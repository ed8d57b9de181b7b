/*
 * Holds one menu entry with every field a string; only id is non-null.
 */
package id.co.bravomex.billing.api

import java.io.Serializable

data class MenuResponse(
    val id: String,
    val kategori: String?,
    val menu: String?,
    val harga: String?,
    val status: String?,
    val idkategori: String?
) : Serializable

/*
 * Holds one order summary; id and tstamp are required, the other fields nullable.
 */
package id.co.bravomex.billing.api

import java.io.Serializable

data class OrderTerakhir(
    val id: String,
    val customer: String?,
    val bayar: String?,
    val total: String?,
    val tstamp: String
) : Serializable

/*
 * Holds one payment record as strings; only id and tstamp are non-null, unlike PaymentHistory.
 */
package id.co.bravomex.billing.api

import java.io.Serializable

data class PaymentMHistory(
    val id: String,
    val customer: String?,
    val pembayaran: String?,
    val total: String?,
    val tstamp: String,
    val status: String?,
    val userid: String?,
    val note: String?
) : Serializable

/*
 * Holds one order line; qty, harga and total are nullable strings, not numbers.
 */
package id.co.bravomex.billing.api

import java.io.Serializable

data class OrderItem(
    val menu: String?,
    val qty: String?,
    val harga: String?,
    val total: String?
): Serializable

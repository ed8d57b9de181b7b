/*
 * Groups an order's id and customer with its nullable list of OrderItem lines, which are also
 * Serializable.
 */
package id.co.bravomex.billing.api

import java.io.Serializable

data class OrderResponse(
    val menu: List<OrderItem>?,
    val id: String?,
    val customer: String?
) : Serializable

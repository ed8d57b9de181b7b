/*
 * Carries an Int status and an optional message; unlike the other types here, it is not
 * Serializable.
 */
package id.co.bravomex.billing.api

data class PaymentResponse(
    val status: Int,
    val message: String?
)

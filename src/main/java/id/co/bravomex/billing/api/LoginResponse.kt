/*
 * Holds login's reply; token and admin match checkSession's parameters.
 */
package id.co.bravomex.billing.api

data class LoginResponse(
    val status: Int,
    val message: String?,
    val token: String?,
    val merchant: String?,
    val admin: String?
)

/*
 * Holds one nearby entry from the API with every field a nullable string, Serializable as a whole.
 */
package id.co.bravomex.billing.api

import java.io.Serializable

data class ViewNearbyResponse(
    val idp: String?,
    val nama: String?,
    val profile: String?,
    val iuran: String?,
    val expired: String?,
    val sisa: String?,
    val lat: String?,
    val lng: String?
): Serializable

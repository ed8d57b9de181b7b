/*
 * Keeps login session values in a private SharedPreferences file named AppSession: the merchant,
 * the auth token, the admin fee, and two JSON objects stored as strings and parsed again on every
 * fetch. Each save writes one key. clearSession removes all five keys in a single edit, after
 * which the fetches return null and the fee goes back to its default. Being logged in means only
 * that a token is stored.
 */
package id.co.bravomex.billing

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.JsonObject
import com.google.gson.JsonParser

class SessionManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("AppSession", Context.MODE_PRIVATE)

    fun saveMerchant(merchant: String) {
        prefs.edit { putString(USER_MERCHANT, merchant) }
    }

    fun fetchMerchant(): String? = prefs.getString(USER_MERCHANT, null)

    fun saveAuthToken(token: String) {
        prefs.edit { putString(USER_TOKEN, token) }
    }

    fun fetchAuthToken(): String? = prefs.getString(USER_TOKEN, null)

    fun saveMerchantData(userData: JsonObject) {
        prefs.edit { putString(MERCHANT_DATA, userData.toString()) }
    }

    fun saveUserData(userData: JsonObject) {
        prefs.edit { putString(USER_DATA, userData.toString()) }
    }

    /**
     * Returns null when nothing is saved. A stored string that is not a JSON object makes the
     * parse throw instead.
     */
    fun fetchMerchantData(): JsonObject? {
        val jsonString = prefs.getString(MERCHANT_DATA, null)
        return if (jsonString != null) JsonParser().parse(jsonString).asJsonObject else null
    }

    fun fetchUserData(): JsonObject? {
        val jsonString = prefs.getString(USER_DATA, null)
        return if (jsonString != null) JsonParser().parse(jsonString).asJsonObject else null
    }

    fun saveAdminFee(fee: Int) {
        prefs.edit { putInt(ADMIN_FEE, fee) }
    }

    fun fetchAdminFee(): Int = prefs.getInt(ADMIN_FEE, 500) // Default 500 jika belum ada

    fun clearSession() {
        prefs.edit {
            remove(USER_MERCHANT)
            remove(MERCHANT_DATA)
            remove(USER_TOKEN)
            remove(USER_DATA)
            remove(ADMIN_FEE)
        }
    }

    /**
     * This checks only that a token exists, not whether the token is still accepted anywhere.
     */
    fun isLoggedIn(): Boolean = fetchAuthToken() != null

    companion object {
        const val USER_TOKEN = "user_token"
        const val USER_MERCHANT = "user_merchant"
        const val MERCHANT_DATA = "merchant_data"
        const val USER_DATA = "user_data"
        const val ADMIN_FEE = "admin_fee"
    }
}

/*
 * Dashboard screen for a logged-in user. It sends anyone without a session to the login screen,
 * then shows cached user data and asks the server to confirm the session. checkSession sends an
 * asynchronous request with the stored token and admin fee. A status 200 answer saves the returned
 * user data and fee and redraws the labels, while status 300 clears the session and returns to
 * login. refreshSession and endLoading share one loading state, in which the progress bar and the
 * three user labels swap visibility. Menu tiles open other screens, and the point-of-sale tile
 * shows only when a merchant value is stored.
 */
package id.co.bravomex.billing

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.google.gson.JsonObject
import id.co.bravomex.billing.api.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity() {

    private lateinit var sessionManager: SessionManager
    
    // UI Components
    private lateinit var progressBar: ProgressBar
    private lateinit var tvUserName: TextView
    private lateinit var tvUserBalance: TextView
    private lateinit var tvUserIdDisplay: TextView
    
    private lateinit var tvDashboardTitle: LinearLayout
    private lateinit var cardProfile: CardView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Init Session
        sessionManager = SessionManager(this)
        // The check runs before setContentView, so a logged-out start never inflates the layout.
        // The return matters because every lateinit view below would stay unset.
        if (!sessionManager.isLoggedIn()) {
            redirectToLogin()
            return
        }

        setContentView(R.layout.activity_main)

        // Bind Views
        progressBar = findViewById(R.id.progressBar)
        tvUserName = findViewById(R.id.tvUserName)
        tvUserBalance = findViewById(R.id.tvUserBalance)
        tvUserIdDisplay = findViewById(R.id.tvUserIdDisplay)
        tvDashboardTitle = findViewById(R.id.tvDashboardTitle)
        cardProfile = findViewById(R.id.cardProfile)
        
        // Tapping the dashboard title reloads the data
        tvDashboardTitle.setOnClickListener {
            refreshSession()
        }
        
        // Logout Button
        findViewById<View>(R.id.ivLogout).setOnClickListener {
            showLogoutConfirmation()
        }

        // Initialize Data from Session first
        val userData = sessionManager.fetchUserData()
        // Cached data fills the labels at once, before the network answer arrives. With no cache,
        // the layout's own text stays until a status 200 answer.
        if (userData != null) {
            updateUI(userData)
        }

        // Always Refresh on Create (handled by checkSession)
        checkSession()
        initMenuListeners()
        checkMerchantMenu()
    }
    
    private fun checkMerchantMenu() {
        val merchant = sessionManager.fetchMerchant()
        // Both null and an empty string count as non-merchant. GONE hides the tile and also
        // removes the space it takes up.
        if (!merchant.isNullOrEmpty()) {
            // User is merchant
            findViewById<View>(R.id.menuPOS).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.menuPOS).visibility = View.GONE
        }
    }

    private fun refreshSession() {
        // Show loading state while the session data is reloaded
        progressBar.visibility = View.VISIBLE
        // These fields come back when the answer or the failure arrives (endLoading).
        tvUserName.visibility = View.GONE
        tvUserBalance.visibility = View.GONE
        tvUserIdDisplay.visibility = View.GONE
        
        checkSession()
    }
    
    private fun initMenuListeners() {
        findViewById<View>(R.id.menuScan).setOnClickListener { 
            startActivity(Intent(this, ScanQrActivity::class.java))
        }
        findViewById<View>(R.id.menuSearchId).setOnClickListener { 
            startActivity(Intent(this, SearchIdActivity::class.java))
        }
        findViewById<View>(R.id.menuSearchName).setOnClickListener { 
            startActivity(Intent(this, SearchNameActivity::class.java))
        }
        findViewById<View>(R.id.menuSearchLocation).setOnClickListener { 
            startActivity(Intent(this, MapActivity::class.java)) 
        }
        findViewById<View>(R.id.menuHistory).setOnClickListener { 
            startActivity(Intent(this, PaymentHistoryActivity::class.java))
        }
        findViewById<View>(R.id.menuReport).setOnClickListener { 
            startActivity(Intent(this, ReportActivity::class.java))
        }
        findViewById<View>(R.id.menuPOS).setOnClickListener { 
            startActivity(Intent(this, PointOfSaleActivity::class.java))
        }
    }

    private fun showLogoutConfirmation() {
        AlertDialog.Builder(this)
            .setTitle("Logout")
            .setMessage("Apakah Anda yakin ingin keluar?")
            .setPositiveButton("Ya") { _, _ -> logout() }
            .setNegativeButton("Tidak", null)
            .show()
    }

    private fun checkSession() {
        // With no stored token the method returns without sending a request.
        val token = sessionManager.fetchAuthToken() ?: return
        val adminFee = sessionManager.fetchAdminFee()
        
        // The admin fee is stored as a number but sent as its string form, for example 2500
        // becomes "2500".
        RetrofitClient.getInstance().checkSession(token, adminFee.toString())
            .enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    // Any answer ends the loading state; status 200 then fills the labels.
                    endLoading()
                    // A non-2xx HTTP code or an empty body changes nothing beyond ending the
                    // loading state.
                    if (response.isSuccessful) {
                        response.body()?.let {
                            // A missing "status" reads as 0, which matches neither branch, so the
                            // labels keep their previous values.
                            val status = it.get("status")?.asInt ?: 0
                            val admin = it.get("admin")?.asInt ?: 0
                            
                            if (status == 200) {
                                sessionManager.saveUserData(it)
                                // A missing "admin" field saves 0 as the fee, and the next
                                // checkSession call then sends "0".
                                sessionManager.saveAdminFee(admin)
                                updateUI(it)
                            } else if (status == 300) {
                                // Session Expired or Invalid
                                showToast("Session expired. Please login again.")
                                // logout clears the stored session and closes this screen, so no
                                // label update follows.
                                logout()
                            }
                        }
                    }
                }
                // On a network error the cached values are shown again, with a toast.
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    endLoading()
                    showToast("Failed to refresh: ${t.message}")
                }
            })
    }
    
    private fun updateUI(userData: JsonObject) {
        val name = userData.get("name")?.asString ?: "User"
        // "userid" wins over "id". An answer holding only {"id": 7} shows "7", and one with
        // neither field shows "-".
        val userId = userData.get("userid")?.asString ?: userData.get("id")?.asString ?: "-"
        val balance = userData.get("saldo")?.asString ?: "0"
        
        tvUserName.text = name
        // The balance is shown as received, without number formatting, so "50000" displays as "Rp
        // 50000".
        tvUserBalance.text = "Rp $balance"
        tvUserIdDisplay.text = userId
        
        // Last update time shown in the loaded content
        val tvDiperbaharui = findViewById<TextView>(R.id.diperbaharui)
        // A missing "last" field sets the label to an empty string rather than keeping an older
        // time.
        val lastUpdated = userData.get("last")?.asString ?: ""
        tvDiperbaharui.text = lastUpdated
        
        // Hide loading state and show the user data
        endLoading()
    }

    /**
     * This is reached twice on a status 200 answer, once from onResponse and once from updateUI.
     * The second call sets the same visibilities again.
     */
    private fun endLoading() {
        progressBar.visibility = View.GONE
        tvUserName.visibility = View.VISIBLE
        tvUserBalance.visibility = View.VISIBLE
        tvUserIdDisplay.visibility = View.VISIBLE
    }

    private fun logout() {
        sessionManager.clearSession()
        redirectToLogin()
    }

    private fun redirectToLogin() {
        startActivity(Intent(this, LoginActivity::class.java))
        // finish removes the dashboard from the back stack, so pressing Back on the login screen
        // does not return to it.
        finish()
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}

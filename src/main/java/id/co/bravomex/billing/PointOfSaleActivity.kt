/*
 * Shows a point-of-sale dashboard for a logged-in user. It first fills the merchant labels from
 * data saved in the session, then asks the server for fresh merchant data, which it saves and
 * shows on status 200. If no session exists, onCreate sends the user to login before any layout or
 * view is set, so every view field stays unset. A tap on the title area hides the labels, shows
 * the progress bar and repeats the server check, and both the answer and the failure end that
 * state through endLoading.
 */
package id.co.bravomex.billing

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.google.gson.JsonObject
import id.co.bravomex.billing.api.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PointOfSaleActivity : AppCompatActivity() {

    /**
     * Supplies the cached merchant JSON shown on start and the user and merchant ids sent to the
     * server, and is cleared on status 300.
     */
    private lateinit var sessionManager: SessionManager

    // Views
    private lateinit var progressBar: ProgressBar
    private lateinit var tvUserName: TextView
    private lateinit var tvUserBalance: TextView
    private lateinit var tvUserIdDisplay: TextView
    /**
     * Declared as LinearLayout, so the view with this id must be a LinearLayout or the cast in
     * findViewById fails.
     */
    private lateinit var tvDashboardTitle: LinearLayout // Click area for refresh
    private lateinit var cardProfile: CardView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inisialisasi Session
        sessionManager = SessionManager(this)

        // Cek Login Awal
        if (!sessionManager.isLoggedIn()) {
            // The return is needed because finish does not stop onCreate; without it the code
            // below would run after the login screen starts.
            redirectToLogin()
            return
        }

        setContentView(R.layout.activity_point_of_sale)

        // Status bar oranye
        window.statusBarColor = ContextCompat.getColor(this, R.color.orange)

        // --- Inisialisasi View ---
        progressBar = findViewById(R.id.progressBar)
        tvUserName = findViewById(R.id.tvUserName)
        tvUserBalance = findViewById(R.id.tvUserBalance)
        tvUserIdDisplay = findViewById(R.id.tvUserIdDisplay)
        tvDashboardTitle = findViewById(R.id.tvDashboardTitle)
        cardProfile = findViewById(R.id.cardProfile)

        // --- Listener ---
        tvDashboardTitle.setOnClickListener { refreshSession() }
        // Only closes this screen and does not clear the session, unlike logout().
        findViewById<View>(R.id.ivLogout).setOnClickListener { finish() }

        // --- Tampilkan Data Awal (Synchronous) ---
        // Cek pakai 'fetchMerchantData', bukan 'fetchMerchant'
        val merchantJson: JsonObject? = sessionManager.fetchMerchantData()

        // With no cached merchant data, the labels keep whatever the layout gives them until the
        // server answers.
        if (merchantJson != null) {
            updateUI(merchantJson)
        }

        // --- Update Data di Latar Belakang (Asynchronous) ---
        checkSession()

        // --- Menu Listeners ---
        initMenuListeners()
    }

    /**
     * Hides the labels until the answer or the failure shows them again (endLoading).
     */
    private fun refreshSession() {
        progressBar.visibility = View.VISIBLE
        tvUserName.visibility = View.GONE
        tvUserBalance.visibility = View.GONE
        tvUserIdDisplay.visibility = View.GONE
        checkSession()
    }

    /**
     * Each menu view opens its own activity on top of this one, so this screen stays in the back
     * stack.
     */
    private fun initMenuListeners() {
        findViewById<View>(R.id.menuPesan).setOnClickListener {
            startActivity(Intent(this, PesanActivity::class.java))
        }
        findViewById<View>(R.id.menuReport).setOnClickListener {
            startActivity(Intent(this, ReportMActivity::class.java))
        }
        findViewById<View>(R.id.menuSajikan).setOnClickListener {
            startActivity(Intent(this, SajikanActivity::class.java))
        }
        findViewById<View>(R.id.menuBayar).setOnClickListener {
            startActivity(Intent(this, BayarActivity::class.java))
        }
        findViewById<View>(R.id.menuBatal).setOnClickListener {
            startActivity(Intent(this, CancelActivity::class.java))
        }
        findViewById<View>(R.id.menuHistory).setOnClickListener {
            startActivity(Intent(this, HistoryMActivity::class.java))
        }
    }

    private fun checkSession() {
        // Ambil data User & Merchant dari sesi
        val userJson = sessionManager.fetchUserData()
        // The merchant id comes from fetchMerchant, not from the cached merchant JSON read in
        // onCreate.
        val merchantId = sessionManager.fetchMerchant()

        // When either value is missing, no request is made and endLoading is not called here.
        if (userJson != null && merchantId != null) {
            // Missing fields show as "-"; for example, userid U01 with no name gives "U01 - -".
            val userId = userJson.get("userid")?.asString ?: "-"
            val userName = userJson.get("name")?.asString ?: "-"
            tvUserIdDisplay.text = "$userId - $userName"

            RetrofitClient.getInstance().checkMerchant(userId, merchantId)
                .enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        // Any answer ends the loading state; status 200 then fills the labels.
                        endLoading()
                        if (response.isSuccessful && response.body() != null) {
                            val jsonResponse = response.body()!!
                            // A missing status reads as 0 and matches neither branch, so the
                            // response is ignored.
                            val status = jsonResponse.get("status")?.asInt ?: 0

                            if (status == 200) {
                                // Simpan data baru ke SessionManager
                                sessionManager.saveMerchantData(jsonResponse)
                                updateUI(jsonResponse)
                            } else if (status == 300) {
                                showToast("Session expired. Please login again.")
                                // Clears the stored session and replaces this screen with the
                                // login screen.
                                logout()
                            }
                        }
                    }

                    // A failure shows the labels again with what they held, and a toast.
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        endLoading()
                        showToast("Failed to refresh: ${t.message}")
                    }
                })
        }
    }

    private fun updateUI(mercData: JsonObject) {
        val merchantName = mercData.get("company")?.asString ?: ""
        // saldo is read as a string and shown unformatted, so 15000 shows as "Rp 15000", and a
        // missing saldo shows "Rp 0".
        val saldo = mercData.get("saldo")?.asString ?: "0"
        val lastUpdate = mercData.get("last")?.asString ?: ""

        tvUserBalance.text = "Rp $saldo"
        tvUserName.text = merchantName
        // This label is looked up on each call rather than held in a field.
        findViewById<TextView>(R.id.diperbaharui).text = lastUpdate

        // Tampilkan data, sembunyikan loading
        endLoading()
    }

    /**
     * Also runs inside updateUI, so a status 200 answer calls it twice; each call only sets
     * visibility, so the repeat changes nothing.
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
        val intent = Intent(this, LoginActivity::class.java)
        // Calling finish after starting login removes this screen, so back does not return to it.
        startActivity(intent)
        finish()
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}

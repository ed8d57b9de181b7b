/*
 * Runs a two-step sign-in screen: the user enters an ID, the app requests a one-time code for it,
 * then submits that code to log in. If a session is already stored, the screen is skipped and
 * MainActivity opens. Both network calls run asynchronously through RetrofitClient. Their
 * callbacks clear a shared loading state and switch between the ID panel and the code panel. A
 * successful code request keeps the ID in currentUserId, which login later sends with the code, so
 * requestOtp must succeed before login has an ID to use. A successful login saves session data
 * through SessionManager before leaving.
 */
package id.co.bravomex.billing

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import id.co.bravomex.billing.api.LoginResponse
import id.co.bravomex.billing.api.RetrofitClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : AppCompatActivity() {

    private lateinit var sessionManager: SessionManager

    // View components
    private lateinit var layoutUserId: LinearLayout
    private lateinit var layoutOtp: LinearLayout
    private lateinit var etUserId: EditText
    private lateinit var etOtpCode: EditText
    private lateinit var progressBar: ProgressBar
    private lateinit var btnRequestOtp: Button
    private lateinit var btnSubmitOtp: Button

    // To store userId for login after OTP request
    private var currentUserId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        sessionManager = SessionManager(this)

        // This check runs before initViews, and the early return means listeners are never wired
        // on an activity that is already finishing.
        if (sessionManager.isLoggedIn()) {
            startMainActivity()
            return
        }

        initViews()
    }

    private fun initViews() {
        layoutUserId = findViewById(R.id.layoutUserId)
        layoutOtp = findViewById(R.id.layoutOtp)
        etUserId = findViewById(R.id.etUserId)
        etOtpCode = findViewById(R.id.etOtpCode)
        progressBar = findViewById(R.id.progressBar)
        btnRequestOtp = findViewById(R.id.btnRequestOtp)
        btnSubmitOtp = findViewById(R.id.btnSubmitOtp)

        btnRequestOtp.setOnClickListener {
            // Trimming makes whitespace-only input count as empty, so it shows a prompt instead of
            // calling the server.
            val userId = etUserId.text.toString().trim()
            if (userId.isNotEmpty()) {
                requestOtp(userId)
            } else {
                showToast("Please enter User ID")
            }
        }

        btnSubmitOtp.setOnClickListener {
            val otp = etOtpCode.text.toString().trim()
            if (otp.isNotEmpty()) {
                // currentUserId, not the text field, supplies the ID. This button sits in the code
                // panel, which appears only after a successful code request.
                login(currentUserId, otp)
            } else {
                showToast("Please enter OTP code")
            }
        }

        findViewById<Button>(R.id.btnBackToUserId).setOnClickListener {
            // Going back only swaps panels; currentUserId keeps its old value until another code
            // request succeeds.
            showUserIdLayout()
        }
    }

    private fun requestOtp(userId: String) {
        setLoading(true)
        // The callbacks can touch views directly because Retrofit on Android delivers them on the
        // main thread.
        RetrofitClient.getInstance().requestOtp(userId).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                setLoading(false)
                if (response.isSuccessful) {
                    // The ID is stored only on an HTTP 2xx response, so a failed request leaves
                    // the previous value in place.
                    currentUserId = userId
                    showOtpLayout()
                    showToast("OTP sent successfully")
                } else {
                    showToast("Failed to request OTP. Error code: ${response.code()}")
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                setLoading(false)
                showToast("Error: ${t.message}")
            }
        })
    }

    private fun login(userId: String, otp: String) {
        setLoading(true)

        RetrofitClient.getInstance().login(userId, otp).enqueue(object : Callback<LoginResponse> {
            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                setLoading(false)

                val loginResponse = response.body()

                // All three must hold: HTTP success, a parsed body, and a body status of 200. For
                // example, HTTP 200 with a body status of 401 falls to the else branch.
                if (response.isSuccessful && loginResponse != null && loginResponse.status == 200) {
                    // ===== Save merchant data =====
                    val merchant = loginResponse.merchant

                    if (merchant != null) {
                        sessionManager.saveMerchant(merchant)
                    } else {
                        // A missing merchant only warns; the admin fee and token are still
                        // processed.
                        showToast("POS not found in merchant")
                    }

                    // ===== Save ADMIN FEE =====
                    val adminFee = loginResponse.admin?.toInt() ?: 0
                    // A missing admin value is stored as 0.
                    sessionManager.saveAdminFee(adminFee)

                    // ===== Save Token =====
                    val token = loginResponse.token
                    if (token != null) {
                        sessionManager.saveAuthToken(token)

                        // ===== Navigate ONLY If token is ready =====
                        startMainActivity()
                    } else {
                        // Merchant and fee were already saved, but the user stays on this screen.
                        showToast("Token not found in response")
                    }
                } else {
                    // The server message is preferred. With no body, for example an HTTP 500, the
                    // text reads "Login failed. Status: null".
                    val message = loginResponse?.message
                        ?: "Login failed. Status: ${loginResponse?.status ?: "null"}"

                    showToast(message)
                }
            }

            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                setLoading(false)
                showToast("Network error: ${t.message}")
            }
        })
    }

    /**
     * Both buttons and both fields are disabled during a call to block duplicate requests. Every
     * callback resets this first.
     */
    private fun setLoading(isLoading: Boolean) {
        progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        btnRequestOtp.isEnabled = !isLoading
        btnSubmitOtp.isEnabled = !isLoading
        etUserId.isEnabled = !isLoading
        etOtpCode.isEnabled = !isLoading
    }

    private fun showOtpLayout() {
        layoutUserId.visibility = View.GONE
        layoutOtp.visibility = View.VISIBLE
    }

    private fun showUserIdLayout() {
        layoutOtp.visibility = View.GONE
        layoutUserId.visibility = View.VISIBLE
    }

    private fun startMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        // Finishing removes this screen from the back stack, so pressing Back in MainActivity does
        // not return here.
        finish()
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}

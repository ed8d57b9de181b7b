/*
 * An Android screen that shows one customer's details, passed in as a serialized CustomerDetail
 * extra, and offers payment history, payment and refund actions. onCreate reads the extra,
 * displayData fills the views and wires the pay and refund buttons only for active customers, and
 * each action goes through a confirmation dialog before an asynchronous Retrofit call.
 * handleActionResponse turns the server reply into a success dialog, a toast or a forced logout.
 * The SessionManager created in onCreate supplies the auth token for every action and is cleared
 * on logout.
 */
package id.co.bravomex.billing

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import id.co.bravomex.billing.api.CustomerDetail
import id.co.bravomex.billing.api.PaymentHistory
import id.co.bravomex.billing.api.PaymentResponse
import id.co.bravomex.billing.api.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

class CustomerDetailActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any click listener exists, so the action methods can rely on it
     * being initialized.
     */
    private lateinit var sessionManager: SessionManager
    private lateinit var rvCustomerHistory: RecyclerView
    private lateinit var historyProgressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_detail)

        sessionManager = SessionManager(this)

        findViewById<View>(R.id.btnBack).setOnClickListener {
            finish()
        }
        
        rvCustomerHistory = findViewById(R.id.rvCustomerHistory)
        historyProgressBar = findViewById(R.id.historyProgressBar)
        // A RecyclerView draws nothing without a layout manager, so it is attached here before any
        // adapter is set.
        rvCustomerHistory.layoutManager = LinearLayoutManager(this)

        // Get CustomerDetail object from Intent extras
        @Suppress("DEPRECATION")
        val customerData = intent.getSerializableExtra("CUSTOMER_DATA") as? CustomerDetail

        // If the extra is missing or is not a CustomerDetail, no data is shown and the history
        // button gets no listener.
        customerData?.let { detail ->
            displayData(detail)
            findViewById<Button>(R.id.btnHistory).setOnClickListener {
                // A null idp becomes an empty string, which makes fetchCustomerHistory return
                // without a request.
                fetchCustomerHistory(detail.idp ?: "")
            }
        }
    }

    private fun displayData(data: CustomerDetail) {
        // Falls back from nama to panggilan, then to "Unknown" when both are null.
        findViewById<TextView>(R.id.tvCustomerName).text = data.nama ?: data.panggilan ?: "Unknown"
        findViewById<TextView>(R.id.tvCustomerId).text = "ID: ${data.idp ?: "-"}"
        findViewById<TextView>(R.id.tvAddress).text = data.alamat ?: "-"
        findViewById<TextView>(R.id.tvPhone).text = data.kontak ?: "-"

        val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val outputFormat = SimpleDateFormat("dd MMMM yyyy", Locale("id", "ID"))
        try {
            // A null expiry parses "-", which throws, so the catch block shows "-"; any other
            // unparseable text is shown as it came.
            val date = inputFormat.parse(data.expired ?: "-")
            findViewById<TextView>(R.id.tvExpired).text = outputFormat.format(date!!)
        } catch (e: Exception) {
            findViewById<TextView>(R.id.tvExpired).text = data.expired ?: "-"
        }

        // Only the exact string "1" counts as active; null or any other value shows the
        // unsubscribed label.
        val statusValue = if (data.status == "1") "Aktif" else "Berhenti Berlangganan"
        findViewById<TextView>(R.id.tvStatus).text = statusValue

        // The fee is treated as thousands of rupiah: "150" becomes 150000 and shows as "Rp
        // 150.000" with Indonesian grouping; null or non-numeric input gives Rp 0.
        val iuranNominal = (data.iuran?.toLongOrNull() ?: 0L) * 1000
        val iuranFormatted = "Rp ${NumberFormat.getInstance(Locale("id", "ID")).format(iuranNominal)}"
        findViewById<TextView>(R.id.tvIuran).text = iuranFormatted

        val profileValue = data.profile ?: "-"
        findViewById<TextView>(R.id.tvProfile).text = profileValue
        
        val tvRemainingDays = findViewById<TextView>(R.id.tvRemainingDays)
        data.expired?.let { expDateStr ->
            try {
                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                val expDate = sdf.parse(expDateStr)
                expDate?.let {
                    // Today is truncated to midnight so the difference counts whole days against
                    // an expiry date, which also parses to midnight.
                    val today = Calendar.getInstance().apply {
                        set(Calendar.HOUR_OF_DAY, 0)
                        set(Calendar.MINUTE, 0)
                        set(Calendar.SECOND, 0)
                        set(Calendar.MILLISECOND, 0)
                    }.timeInMillis
                    val diff = it.time - today
                    // toDays truncates toward zero: an expiry one day ahead gives 86,400,000 ms
                    // and "1 Hari", while an expiry of today gives 0 and is shown as expired, like
                    // any past date.
                    val days = TimeUnit.MILLISECONDS.toDays(diff)
                    
                    if (days > 0) {
                        tvRemainingDays.text = "$days Hari"
                        tvRemainingDays.setTextColor(resources.getColor(android.R.color.holo_green_dark, null))
                    } else {
                        tvRemainingDays.text = "Masa aktif habis"
                        tvRemainingDays.setTextColor(resources.getColor(android.R.color.holo_red_dark, null))
                    }
                } ?: run { tvRemainingDays.text = "-" }
            } catch (e: Exception) {
                tvRemainingDays.text = "-"
            }
        } ?: run { tvRemainingDays.text = "-" }

        val actionButtonsLayout = findViewById<View>(R.id.layoutActionButtons)
        // Payment and refund are only reachable for active customers; for others the whole button
        // row is removed from layout.
        if (data.status == "1") {
            actionButtonsLayout.visibility = View.VISIBLE
            
            findViewById<Button>(R.id.btnBayar).setOnClickListener {
                showConfirmationDialog(
                    title = "Konfirmasi Pembayaran",
                    message = "Apakah Anda yakin ingin melakukan pembayaran sebesar $iuranFormatted untuk pelanggan ini?",
                    onConfirm = { processPayment(data.idp ?: "") },
                )
            }

            findViewById<Button>(R.id.btnRefund).setOnClickListener {
                showConfirmationDialog(
                    title = "Konfirmasi Refund",
                    message = "Apakah Anda yakin ingin melakukan refund untuk pelanggan ini?",
                    onConfirm = { processRefund(data.idp ?: "") }
                )
            }
        } else {
            actionButtonsLayout.visibility = View.GONE
        }
    }

    private fun fetchCustomerHistory(idp: String) {
        // Guards against the empty idp produced when the customer has none.
        if (idp.isEmpty()) return
        
        historyProgressBar.visibility = View.VISIBLE
        // The list stays hidden unless a non-empty result arrives, so a failed or empty fetch
        // leaves no stale rows visible.
        rvCustomerHistory.visibility = View.GONE
        
        // Retrofit delivers these callbacks on the main thread on Android, so views are touched
        // directly.
        RetrofitClient.getInstance().getHistoryByIdp(idp).enqueue(object : Callback<List<PaymentHistory>> {
            override fun onResponse(call: Call<List<PaymentHistory>>, response: Response<List<PaymentHistory>>) {
                historyProgressBar.visibility = View.GONE
                if (response.isSuccessful) {
                    val dataList = response.body() ?: emptyList()
                    if (dataList.isNotEmpty()) {
                        rvCustomerHistory.visibility = View.VISIBLE
                        
                        // Each fetch replaces the adapter with a new ReportActivity adapter over
                        // the returned list.
                        rvCustomerHistory.adapter = ReportActivity.ReportAdapter(dataList)
                    } else {
                        Toast.makeText(this@CustomerDetailActivity, "Belum ada riwayat pembayaran", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this@CustomerDetailActivity, "Gagal mengambil riwayat", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<List<PaymentHistory>>, t: Throwable) {
                historyProgressBar.visibility = View.GONE
                Toast.makeText(this@CustomerDetailActivity, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    fun processPayment(idp: String) {
        // A missing token is treated like an empty one and forces a logout before any request is
        // made.
        val token = sessionManager.fetchAuthToken() ?: ""
        if (token.isEmpty()) {
            forceLogout()
            return
        }

        // The stored token is passed unchanged as the first argument alongside the customer idp.
        RetrofitClient.getInstance().processPayment(token, idp).enqueue(object : Callback<PaymentResponse> {
            override fun onResponse(call: Call<PaymentResponse>, response: Response<PaymentResponse>) {
                handleActionResponse(response, "Pembayaran")
            }

            override fun onFailure(call: Call<PaymentResponse>, t: Throwable) {
                Toast.makeText(this@CustomerDetailActivity, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    fun processRefund(idp: String) {
        val token = sessionManager.fetchAuthToken() ?: ""
        if (token.isEmpty()) {
            forceLogout()
            return
        }

        RetrofitClient.getInstance().processRefund(token, idp).enqueue(object : Callback<PaymentResponse> {
            override fun onResponse(call: Call<PaymentResponse>, response: Response<PaymentResponse>) {
                handleActionResponse(response, "Refund")
            }

            override fun onFailure(call: Call<PaymentResponse>, t: Throwable) {
                Toast.makeText(this@CustomerDetailActivity, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Two levels of result: the HTTP outcome first, then the status field inside the body.
     */
    private fun handleActionResponse(response: Response<PaymentResponse>, actionName: String) {
        if (response.isSuccessful) {
            val data = response.body()
            // Body status 200 means success and 300 means the session expired; a null body or any
            // other status falls to the else branch.
            when (data?.status) {
                200 -> {
                    showSuccessDialog(actionName, data.message ?: "$actionName berhasil")
                }
                300 -> {
                    Toast.makeText(this, "Sesi berakhir. Silakan login kembali.", Toast.LENGTH_LONG).show()
                    forceLogout()
                }
                else -> {
                    // Shows the server's message when present, otherwise a generic failure naming
                    // the action.
                    Toast.makeText(this, data?.message ?: "Gagal melakukan $actionName", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            // Reached for non-2xx HTTP responses; the body is not read here.
            Toast.makeText(this, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showSuccessDialog(title: String, message: String) {
        // Not cancelable, so the user must leave through one of the three buttons.
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("Riwayat Pembayaran") { dialog, _ ->
                dialog.dismiss()
                // Open payment history
                startActivity(Intent(this, PaymentHistoryActivity::class.java))
                // Finishing here means Back from the history screen does not return to this
                // customer.
                finish()
            }
            .setNeutralButton("Salin") { _, _ ->
                copyToClipboard(message)
                Toast.makeText(this, "Pesan disalin", Toast.LENGTH_SHORT).show()
                // Any button click dismisses the dialog, so a new one with the same text is built
                // to keep the user on it after copying.
                showSuccessDialog(title, message) // Re-show
            }
            .setNegativeButton("Tutup") { dialog, _ ->
                dialog.dismiss()
                finish()
            }
            .show()
    }

    private fun copyToClipboard(text: String) {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // The label is only a description for the clip; the copied text is the server message.
        val clip = ClipData.newPlainText("Payment Response", text)
        clipboard.setPrimaryClip(clip)
    }

    private fun forceLogout() {
        sessionManager.clearSession()
        val intent = Intent(this, LoginActivity::class.java)
        // CLEAR_TASK with NEW_TASK empties the back stack, so Back from the login screen cannot
        // return to screens opened during the ended session.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }

    private fun showConfirmationDialog(title: String, message: String, onConfirm: () -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("Ya") { dialog, _ ->
                onConfirm()
                // onConfirm only enqueues an asynchronous request, so the dialog closes right away
                // and the result arrives later through the callbacks.
                dialog.dismiss()
            }
            .setNegativeButton("Tidak") { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }
}

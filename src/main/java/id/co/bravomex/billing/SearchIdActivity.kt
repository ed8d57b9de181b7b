/*
 * Searches for a customer by an ID typed into a text field and opens the detail screen for the
 * first match. The click handler trims and checks the input, then searchCustomer locks the button,
 * shows the progress bar and queues the request. Both callbacks restore the button and hide the
 * bar before acting on the result. This screen stays open, so Back from the detail returns here
 * with the input kept.
 */
package id.co.bravomex.billing

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import id.co.bravomex.billing.api.CustomerDetail
import id.co.bravomex.billing.api.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SearchIdActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_id)

        val btnBack = findViewById<View>(R.id.btnBack)
        val etSearchId = findViewById<EditText>(R.id.etSearchId)
        val btnSearch = findViewById<Button>(R.id.btnSearch)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)

        btnBack.setOnClickListener { finish() }

        // The view references are captured by this lambda and passed on to searchCustomer, so no
        // fields are needed.
        btnSearch.setOnClickListener {
            val idPel = etSearchId.text.toString().trim()
            
            // Input that is only spaces trims to "" and is rejected here without a request.
            if (idPel.isNotEmpty()) {
                searchCustomer(idPel, btnSearch, progressBar)
            } else {
                Toast.makeText(this, "Silakan masukkan ID Pelanggan", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun searchCustomer(idPel: String, btn: Button, pb: ProgressBar) {
        // Disabling the button stops a second tap from queuing a duplicate request while one is in
        // flight.
        btn.isEnabled = false
        pb.visibility = View.VISIBLE

        RetrofitClient.getInstance().searchById(idPel).enqueue(object : Callback<List<CustomerDetail>> {
            override fun onResponse(call: Call<List<CustomerDetail>>, response: Response<List<CustomerDetail>>) {
                // The button and bar are reset first so that every branch below, including the
                // error Toasts, leaves the screen usable again.
                btn.isEnabled = true
                pb.visibility = View.GONE
                if (response.isSuccessful) {
                    val results = response.body()
                    if (!results.isNullOrEmpty()) {
                        val intent = Intent(this@SearchIdActivity, CustomerDetailActivity::class.java)
                        // Extra matches beyond the first are ignored.
                        intent.putExtra("CUSTOMER_DATA", results[0])
                        startActivity(intent)
                    } else {
                        Toast.makeText(this@SearchIdActivity, "ID pelanggan tidak ditemukan", Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(this@SearchIdActivity, "Gagal melakukan pencarian", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<List<CustomerDetail>>, t: Throwable) {
                btn.isEnabled = true
                pb.visibility = View.GONE
                Toast.makeText(this@SearchIdActivity, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }
}

/*
 * Searches customers by name, phone or both, and routes the result by how many customers come
 * back. The click handler requires at least one non-blank field. searchByName then locks the
 * button, shows progress and queues the request. Both callbacks reset those views before acting.
 * One match opens the detail screen directly, several open a result list, and none shows a
 * message; this screen stays open in all cases.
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
import java.util.ArrayList
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SearchNameActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_name)

        val btnBack = findViewById<View>(R.id.btnBack)
        val etSearchName = findViewById<EditText>(R.id.etSearchName)
        val etSearchPhone = findViewById<EditText>(R.id.etSearchPhone)
        val btnSearch = findViewById<Button>(R.id.btnSearch)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)

        btnBack.setOnClickListener { finish() }

        btnSearch.setOnClickListener {
            val name = etSearchName.text.toString().trim()
            val phone = etSearchPhone.text.toString().trim()
            
            // Either field alone is enough; for name "" and phone "0812" only the phone is used.
            if (name.isNotEmpty() || phone.isNotEmpty()) {
                searchByName(name, phone, btnSearch, progressBar)
            } else {
                Toast.makeText(this, "Silakan masukkan nama atau nomor telepon", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun searchByName(name: String, phone: String, btn: Button, pb: ProgressBar) {
        btn.isEnabled = false
        pb.visibility = View.VISIBLE

        // Blank fields are sent as null, not as empty strings, e.g. name "Budi" with an empty
        // phone becomes ("Budi", null).
        RetrofitClient.getInstance().searchByName(
            if (name.isEmpty()) null else name,
            if (phone.isEmpty()) null else phone
        ).enqueue(object : Callback<List<CustomerDetail>> {
            override fun onResponse(call: Call<List<CustomerDetail>>, response: Response<List<CustomerDetail>>) {
                // These resets run before any branch, so the form is usable again whatever the
                // outcome.
                btn.isEnabled = true
                pb.visibility = View.GONE
                if (response.isSuccessful) {
                    val results = response.body()
                    if (!results.isNullOrEmpty()) {
                        // isNullOrEmpty above ensures results is non-null and size is at least 1
                        // here, so size is either 1 or 2 and above.
                        if (results.size == 1) {
                            // Only one result, go directly to detail
                            val intent = Intent(this@SearchNameActivity, CustomerDetailActivity::class.java)
                            intent.putExtra("CUSTOMER_DATA", results[0])
                            startActivity(intent)
                        } else {
                            // Multiple results, show list
                            val intent = Intent(this@SearchNameActivity, SearchResultActivity::class.java)
                            // The list is copied into a java.util.ArrayList because putExtra has
                            // no overload for Kotlin's List interface, and ArrayList matches the
                            // Serializable one.
                            intent.putExtra("SEARCH_RESULTS", ArrayList(results))
                            startActivity(intent)
                        }
                    } else {
                        Toast.makeText(this@SearchNameActivity, "Data tidak ditemukan", Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(this@SearchNameActivity, "Gagal melakukan pencarian", Toast.LENGTH_SHORT).show()
                }
            }

            // Network or parsing failures land here rather than in onResponse, and the throwable's
            // message is shown as is, which may read "Error: null".
            override fun onFailure(call: Call<List<CustomerDetail>>, t: Throwable) {
                btn.isEnabled = true
                pb.visibility = View.GONE
                Toast.makeText(this@SearchNameActivity, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }
}

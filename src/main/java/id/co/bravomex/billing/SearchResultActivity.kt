/*
 * Shows a list of customers handed over in the launching intent, and opens a detail screen for
 * whichever row is tapped. onCreate reads the serialized list and wires a back button that
 * finishes the activity. It passes the list to SearchResultAdapter with a click callback that
 * starts CustomerDetailActivity, putting the chosen customer under CUSTOMER_DATA. The adapter
 * turns each CustomerDetail into one row, formatting the expiry date, the fee and a count of days
 * left, and falling back to "-" for missing fields.
 */
package id.co.bravomex.billing

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import id.co.bravomex.billing.api.CustomerDetail
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

class SearchResultActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_result)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        // The cast does not check the element type. If the extra is missing or is not an
        // ArrayList, results is null and the adapter gets an empty list, so the screen shows no
        // rows instead of failing.
        val results = intent.getSerializableExtra("SEARCH_RESULTS") as? ArrayList<CustomerDetail>
        
        val rv = findViewById<RecyclerView>(R.id.rvSearchResult)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = SearchResultAdapter(results ?: emptyList()) { customer ->
            // Open the customer's detail screen
            val intent = Intent(this, CustomerDetailActivity::class.java)
            intent.putExtra("CUSTOMER_DATA", customer)
            startActivity(intent)
        }
    }

    /**
     * Keeps the list exactly as given and never changes it, so getItemCount and item positions
     * stay fixed for the adapter's whole life.
     */
    class SearchResultAdapter(
        private val list: List<CustomerDetail>,
        private val onItemClick: (CustomerDetail) -> Unit
    ) : RecyclerView.Adapter<SearchResultAdapter.ViewHolder>() {

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvName: TextView = view.findViewById(R.id.tvName)
            val tvId: TextView = view.findViewById(R.id.tvId)
            val tvAddress: TextView = view.findViewById(R.id.tvAddress)
            val tvProfile: TextView = view.findViewById(R.id.tvProfile)
            val tvIuran: TextView = view.findViewById(R.id.tvIuran)
            val tvPhone: TextView = view.findViewById(R.id.tvPhone)
            val tvExpired: TextView = view.findViewById(R.id.tvExpired)
            val tvRemainingDays: TextView = view.findViewById(R.id.tvRemainingDays)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_search_result, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = list[position]
            val context = holder.itemView.context

            // When the name is null, this falls back to the panggilan field, then to "-".
            holder.tvName.text = item.nama ?: item.panggilan ?: "-"
            holder.tvId.text = "ID: ${item.idp ?: "-"}"
            holder.tvAddress.text = "Alamat: ${item.alamat ?: "-"}"
            holder.tvProfile.text = "Paket: ${item.profile ?: "-"}"
            holder.tvPhone.text = "Telp: ${item.kontak ?: "-"}"
            
            // Format Expired
            val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val outputFormat = SimpleDateFormat("dd MMMM yyyy", Locale("id", "ID"))
            try {
                // A null expiry is replaced by "-", which cannot be parsed, so the catch below
                // shows "Exp: -". Any other string that fails to parse is shown as it is.
                val date = inputFormat.parse(item.expired ?: "-")
                holder.tvExpired.text = "Exp: ${outputFormat.format(date)}"
            } catch (e: Exception) {
                holder.tvExpired.text = "Exp: ${item.expired ?: "-"}"
            }

            // Format Iuran
            val iuranValue = (item.iuran?.toLongOrNull() ?: 0) * 1000L
            val format = NumberFormat.getInstance(Locale("id", "ID"))
            holder.tvIuran.text = "Rp ${format.format(iuranValue)}"

            // Hitung Sisa Hari
            if (item.expired != null) {
                try {
                    val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    val expiredDate = sdf.parse(item.expired)
                    if (expiredDate != null) {
                        val now = Calendar.getInstance()
                        // Reset jam ke 0 agar hitungan hari akurat (tidak terpengaruh jam saat ini)
                        now.set(Calendar.HOUR_OF_DAY, 0)
                        now.set(Calendar.MINUTE, 0)
                        now.set(Calendar.SECOND, 0)
                        now.set(Calendar.MILLISECOND, 0)
                        
                        // Both times are local midnight, so diff is a whole number of days, and
                        // toDays truncates it. For example, an expiry of tomorrow gives 86,400,000
                        // ms, which is 1 day and shows a green "Sisa: 1 Hari". An expiry of today
                        // gives 0, and it falls to the red expired text, as does any past date.
                        val diff = expiredDate.time - now.timeInMillis
                        val days = TimeUnit.MILLISECONDS.toDays(diff)
                        if (days > 0) {
                            holder.tvRemainingDays.text = "Sisa: $days Hari"
                            holder.tvRemainingDays.setTextColor(context.resources.getColor(android.R.color.holo_green_dark, null))
                        } else {
                            holder.tvRemainingDays.text = "Masa aktif habis"
                            holder.tvRemainingDays.setTextColor(context.resources.getColor(android.R.color.holo_red_dark, null))
                        }
                    } else { holder.tvRemainingDays.text = "Sisa: -" }
                } catch (e: Exception) { holder.tvRemainingDays.text = "Sisa: -" }
            } else { holder.tvRemainingDays.text = "Sisa: -" }

            // The listener is replaced on every bind, so a recycled row always reports the item it
            // is currently showing.
            holder.itemView.setOnClickListener { onItemClick(item) }
        }

        override fun getItemCount() = list.size
    }
}

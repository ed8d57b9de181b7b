/*
 * Fetches the signed-in merchant's most recent orders and shows them as payment-history rows.
 * onCreate binds the shared layout's views and then calls fetchHistory, which needs a user id and
 * merchant database from SessionManager before it asks RetrofitClient for the orders. The
 * asynchronous callback hides the progress bar and either attaches a HistoryMAdapter over the list
 * or clears the adapter and shows the empty text; errors only produce a toast. The adapter turns
 * each OrderTerakhir into a row with a reformatted timestamp and Indonesian-grouped amounts.
 */
package id.co.bravomex.billing

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import id.co.bravomex.billing.api.OrderTerakhir
import id.co.bravomex.billing.api.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Lists the merchant's latest orders. It reuses the sajikan layout under its own title.
 */
class HistoryMActivity : AppCompatActivity() {

    /**
     * Set in onCreate before fetchHistory runs, since the network callback reads the list,
     * progress bar and empty-state views.
     */
    private lateinit var sessionManager: SessionManager
    private lateinit var rvSajikan: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sajikan)

        findViewById<TextView>(R.id.title).text = "Riwayat Pesanan"
        window.statusBarColor = ContextCompat.getColor(this, R.color.orange)

        sessionManager = SessionManager(this)
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        rvSajikan = findViewById(R.id.rvSajikan)
        progressBar = findViewById(R.id.progressBar)
        tvEmpty = findViewById(R.id.tvEmpty)
        rvSajikan.layoutManager = LinearLayoutManager(this)

        // Called last, after every view is bound, because its callback touches them.
        fetchHistory()
    }

    private fun fetchHistory() {
        // A missing session returns silently; only missing fields inside it show a toast.
        val user = sessionManager.fetchUserData() ?: return
        val merchant = sessionManager.fetchMerchantData() ?: return

        // An absent key yields an empty string, which the check below turns into the toast.
        val userid = user["userid"]?.asString ?: ""
        val database = merchant["database"]?.asString ?: ""

        if (userid.isEmpty() || database.isEmpty()) {
            Toast.makeText(this, "Data user atau merchant tidak lengkap", Toast.LENGTH_SHORT).show()
            return
        }

        progressBar.visibility = View.VISIBLE
        tvEmpty.visibility = View.GONE

        // enqueue returns at once; the callbacks run later, on the main thread under Retrofit's
        // Android defaults, so they may touch views.
        RetrofitClient.instance.getTerakhir(userid, database)
            .enqueue(object : Callback<List<OrderTerakhir>> {
                override fun onResponse(
                    call: Call<List<OrderTerakhir>>,
                    response: Response<List<OrderTerakhir>>
                ) {
                    progressBar.visibility = View.GONE
                    if (response.isSuccessful) {
                        // A null body is treated like an empty list and shows the empty state.
                        val data = response.body() ?: emptyList()
                        if (data.isEmpty()) {
                            // Dropping the adapter clears any rows from an earlier load so they
                            // don't sit beside the empty text.
                            rvSajikan.adapter = null
                            tvEmpty.visibility = View.VISIBLE
                        } else {
                            rvSajikan.adapter = HistoryMAdapter(data)
                            tvEmpty.visibility = View.GONE
                        }
                    } else {
                        // A non-2xx reply keeps whatever list or empty state was already showing.
                        Toast.makeText(this@HistoryMActivity, "Gagal mengambil data", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onFailure(call: Call<List<OrderTerakhir>>, t: Throwable) {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this@HistoryMActivity, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Binds the latest orders on the shared payment-history row, without its print button.
     */
    class HistoryMAdapter(private val list: List<OrderTerakhir>) :
        RecyclerView.Adapter<HistoryMAdapter.ViewHolder>() {

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvDate: TextView = view.findViewById(R.id.tvDate)
            val tvAmount: TextView = view.findViewById(R.id.tvAmount)
            val tvNote: TextView = view.findViewById(R.id.tvNote)
            val tvIdIp: TextView = view.findViewById(R.id.tvIdIp)
            val btnCetak: Button = view.findViewById(R.id.btnCetak)
        }

        /**
         * Inflated with attachToRoot false because RecyclerView attaches the row itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_payment_history, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = list[position]

            // The server timestamp is parsed with a fixed Locale.US pattern and shown with the
            // Indonesian full month name, giving day, month, year and then hour:minute.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val displayFormat = SimpleDateFormat("dd MMMM yyyy, HH:mm", Locale("id", "ID"))
            try {
                // Any failure, such as text in another pattern, lands in the catch and the raw
                // tstamp is shown unchanged.
                val date = sdf.parse(item.tstamp)
                holder.tvDate.text = displayFormat.format(date!!)
            } catch (e: Exception) {
                holder.tvDate.text = item.tstamp
            }

            // total and bayar are whole rupiah, so they are not scaled.
            val formatter = NumberFormat.getInstance(Locale("id", "ID"))
            // Text that is null or not a plain integer counts as 0: "40000" shows as "Rp 40.000",
            // while "40.000" shows as "Rp 0".
            val total = item.total?.toLongOrNull() ?: 0L
            val bayar = item.bayar?.toLongOrNull() ?: 0L
            holder.tvAmount.text = "Rp " + formatter.format(total)
            // A null customer leaves the first line blank; the paid amount follows on the next
            // line.
            holder.tvNote.text = "${item.customer ?: ""}\nBayar: Rp ${formatter.format(bayar)}"
            holder.tvIdIp.text = "#" + item.id
            // Hidden on every bind, since this screen offers no printing from the shared row.
            holder.btnCetak.visibility = View.GONE
        }

        override fun getItemCount() = list.size
    }
}

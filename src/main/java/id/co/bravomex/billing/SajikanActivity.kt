/*
 * Loads a list of payment history records from the server for the logged-in user and merchant, and
 * shows them in a scrolling list with an empty-state message. onCreate wires the views and calls
 * fetchSajikanData, which reads userid and database from SessionManager, calls getSajikan and
 * passes the result to updateRecyclerView. Tapping a row goes through showConfirmDialog to
 * updatePesananStatus, which sends the same request with the row's id added and redraws the list
 * from the response. The Detail button goes through showOrderDetails to displayOrderDialog. The
 * progress bar and empty text are shared by both list requests, and Retrofit delivers these
 * callbacks on the main thread, so they can touch views directly.
 */
package id.co.bravomex.billing

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import id.co.bravomex.billing.api.OrderItem
import id.co.bravomex.billing.api.PaymentMHistory
import id.co.bravomex.billing.api.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Holds the view references that the network callbacks update after onCreate has assigned them.
 */
class SajikanActivity : AppCompatActivity() {

    /**
     * Session data is read again on each request rather than cached here, so every call uses
     * whatever the session currently holds.
     */
    private lateinit var sessionManager: SessionManager
    private lateinit var rvSajikan: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sajikan)

        window.statusBarColor = ContextCompat.getColor(this, R.color.orange)

        sessionManager = SessionManager(this)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        rvSajikan = findViewById(R.id.rvSajikan)
        progressBar = findViewById(R.id.progressBar)
        tvEmpty = findViewById(R.id.tvEmpty)

        // A RecyclerView draws nothing until it has a layout manager, so this is set before the
        // first adapter arrives.
        rvSajikan.layoutManager = LinearLayoutManager(this)

        fetchSajikanData()
    }

    private fun fetchSajikanData() {
        // If either session map is missing, the method returns with no message; a map that exists
        // but lacks a field gets a toast below.
        val user = sessionManager.fetchUserData() ?: return
        val merchant = sessionManager.fetchMerchantData() ?: return

        val userid = user["userid"]?.asString ?: ""
        val database = merchant["database"]?.asString ?: ""

        // For example, a user map without "userid" yields "" here, so the user sees a toast and no
        // request is sent.
        if (userid.isEmpty() || database.isEmpty()) {
            Toast.makeText(this, "Data user atau merchant tidak lengkap", Toast.LENGTH_SHORT).show()
            return
        }

        progressBar.visibility = View.VISIBLE
        // The empty text is hidden while loading so it does not show alongside the progress bar;
        // updateRecyclerView decides it again once data arrives.
        tvEmpty.visibility = View.GONE

        RetrofitClient.getInstance().getSajikan(database, userid, "1")
            .enqueue(object : Callback<List<PaymentMHistory>> {
                override fun onResponse(
                    call: Call<List<PaymentMHistory>>,
                    response: Response<List<PaymentMHistory>>
                ) {
                    progressBar.visibility = View.GONE
                    if (response.isSuccessful) {
                        // A successful response with a null body is treated like an empty list, so
                        // the empty-state text is shown.
                        val data = response.body() ?: emptyList()
                        updateRecyclerView(data)
                    } else {
                        Toast.makeText(this@SajikanActivity, "Gagal mengambil data", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onFailure(call: Call<List<PaymentMHistory>>, t: Throwable) {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this@SajikanActivity, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * A new adapter is built for each result instead of updating the old one. An empty list sets
     * the adapter to null so rows from a previous load disappear.
     */
    private fun updateRecyclerView(list: List<PaymentMHistory>) {
        if (list.isEmpty()) {
            rvSajikan.adapter = null
            tvEmpty.visibility = View.VISIBLE
        } else {
            rvSajikan.adapter = SajikanAdapter(list, 
                onDetailsClick = { id -> showOrderDetails(id) },
                onItemClick = { id -> showConfirmDialog(id) }
            )
            tvEmpty.visibility = View.GONE
        }
    }

    /**
     * Only the positive button sends the update; the negative button just closes the dialog.
     */
    private fun showConfirmDialog(id: String) {
        AlertDialog.Builder(this)
            .setTitle("Konfirmasi")
            .setMessage("Pesanan telah disajikan?")
            .setPositiveButton("Ya") { _, _ -> updatePesananStatus(id) }
            .setNegativeButton("Tidak", null)
            .show()
    }

    /**
     * Uses the same session checks as fetchSajikanData but returns silently. It calls getSajikan
     * with the row id as an extra argument and replaces the list with whatever that response body
     * holds.
     */
    private fun updatePesananStatus(id: String) {
        val user = sessionManager.fetchUserData() ?: return
        val merchant = sessionManager.fetchMerchantData() ?: return
        
        val userid = user["userid"]?.asString ?: ""
        val database = merchant["database"]?.asString ?: ""

        if (userid.isEmpty() || database.isEmpty()) return

        progressBar.visibility = View.VISIBLE
        RetrofitClient.getInstance().getSajikan(database, userid, "1", id)
            .enqueue(object : Callback<List<PaymentMHistory>> {
                override fun onResponse(
                    call: Call<List<PaymentMHistory>>,
                    response: Response<List<PaymentMHistory>>
                ) {
                    progressBar.visibility = View.GONE
                    if (response.isSuccessful) {
                        Toast.makeText(this@SajikanActivity, "Pesanan berhasil diperbarui", Toast.LENGTH_SHORT).show()
                        val data = response.body() ?: emptyList()
                        updateRecyclerView(data)
                    } else {
                        Toast.makeText(this@SajikanActivity, "Gagal memperbarui status", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onFailure(call: Call<List<PaymentMHistory>>, t: Throwable) {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this@SajikanActivity, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
                }
            })
    }

    private fun showOrderDetails(id: String) {
        // Unlike the list requests, a missing merchant map does not stop this call; database
        // becomes "" and the request is still sent.
        val merchant = sessionManager.fetchMerchantData()
        val database = merchant?.get("database")?.asString ?: ""

        // This request has no progress bar, so a toast signals that loading has started.
        Toast.makeText(this, "Memuat detail pesanan...", Toast.LENGTH_SHORT).show()

        RetrofitClient.getInstance().getPesanan(id, database)
            .enqueue(object : Callback<List<OrderItem>> {
                override fun onResponse(call: Call<List<OrderItem>>, response: Response<List<OrderItem>>) {
                    // The screen may have closed while the request ran; a dialog needs a live window.
                    if (isFinishing || isDestroyed) return
                    if (response.isSuccessful) {
                        val orderList = response.body() ?: emptyList()
                        if (orderList.isNotEmpty()) {
                            displayOrderDialog(id, orderList)
                        } else {
                            Toast.makeText(this@SajikanActivity, "Tidak ada detail pesanan", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(this@SajikanActivity, "Gagal memuat detail", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onFailure(call: Call<List<OrderItem>>, t: Throwable) {
                    Toast.makeText(this@SajikanActivity, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Builds the text body line by line. The grand total adds each item's total field rather than
     * multiplying price by quantity.
     */
    private fun displayOrderDialog(orderId: String, items: List<OrderItem>) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Detail Pesanan #$orderId")

        val sb = StringBuilder()
        var totalCart = 0L
        val formatter = NumberFormat.getInstance(Locale("id", "ID"))

        for (item in items) {
            // Values that do not parse as whole numbers, such as "12.5" or null, count as 0. For
            // example, totals "15000" and "abc" give "Total: Rp 15.000", because the id-ID locale
            // groups digits with dots.
            val cost = item.harga?.toLongOrNull() ?: 0L
            val total = item.total?.toLongOrNull() ?: 0L
            totalCart += total
            sb.append("${item.menu ?: ""} x ${item.qty ?: ""}\n")
            sb.append("Rp ${formatter.format(cost)} = Rp ${formatter.format(total)}\n")
            sb.append("----------------------------\n")
        }
        sb.append("Total: Rp ${formatter.format(totalCart)}")

        builder.setMessage(sb.toString())
        builder.setPositiveButton("Tutup", null)
        builder.show()
    }

    /**
     * Keeps a fixed list for its lifetime. Both callbacks receive the row's id string, and the
     * activity decides what each click does.
     */
    class SajikanAdapter(
        private val list: List<PaymentMHistory>,
        private val onDetailsClick: (String) -> Unit,
        private val onItemClick: (String) -> Unit
    ) : RecyclerView.Adapter<SajikanAdapter.ViewHolder>() {

        /**
         * Caches the view lookups once per inflated row. The row layout is shared with payment
         * history, which is why the button is relabelled in onBindViewHolder.
         */
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvDate: TextView = view.findViewById(R.id.tvDate)
            val tvAmount: TextView = view.findViewById(R.id.tvAmount)
            val tvNote: TextView = view.findViewById(R.id.tvNote)
            val tvIdIp: TextView = view.findViewById(R.id.tvIdIp)
            val btnCetak: Button = view.findViewById(R.id.btnCetak)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_payment_history, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = list[position]

            // The source format must match tstamp exactly. A match is shown as the day, the full
            // Indonesian month name, the year and hour:minute.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val displayFormat = SimpleDateFormat("dd MMMM yyyy, HH:mm", Locale("id", "ID"))
            // If parsing throws for any reason, the row falls back to showing the raw tstamp text.
            try {
                val date = sdf.parse(item.tstamp)
                holder.tvDate.text = displayFormat.format(date!!)
            } catch (e: Exception) {
                holder.tvDate.text = item.tstamp
            }

            // Currency formatting
            val amount = item.total?.toLongOrNull() ?: 0L
            val formatter = NumberFormat.getInstance(Locale("id", "ID"))
            holder.tvAmount.text = "Rp " + formatter.format(amount)
            holder.tvNote.text = item.customer ?: ""
            holder.tvIdIp.text = "#" + item.id
            
            // Both branches set a colour because recycled rows keep the colour from their previous
            // item.
            if (item.status == "1") { // Status 1 shown in magenta
                holder.tvAmount.setTextColor(Color.MAGENTA)
            } else {
                holder.tvAmount.setTextColor(Color.BLACK)
            }

            // Button setup for Details
            holder.btnCetak.text = "Detail"
            // The text, icon and listener are set on every bind, since a recycled holder still
            // carries the values from the row it showed before.
            holder.btnCetak.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.search16, 0, 0)
            holder.btnCetak.setOnClickListener {
                onDetailsClick(item.id)
            }

            // A tap on the row body opens the confirm dialog. The button consumes its own taps, so
            // pressing Detail does not also trigger this.
            holder.itemView.setOnClickListener {
                onItemClick(item.id)
            }
        }

        override fun getItemCount() = list.size
    }
}

/*
 * Shows a list of orders fetched by getSajikan with "2", and lets the user cancel one with a typed
 * reason through the same call with "3", the order id and the reason. onCreate wires the views and
 * calls fetchSajikanData, and its result goes to updateRecyclerView. That method builds a
 * SajikanAdapter with two callbacks: the row's button leads to showOrderDetails and then
 * displayOrderDialog, and a tap on the row opens showCancelDialog, which can call processCancel.
 * The cancel response replaces the list the same way the first load does. Each request reads the
 * session values from SessionManager when it is made, and the list load and the cancel both show
 * and hide progressBar.
 */
package id.co.bravomex.billing

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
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

class CancelActivity : AppCompatActivity() {

    private lateinit var rvSajikan: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView
    private lateinit var sessionManager: SessionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen reuses the activity_sajikan layout and is retitled below, so that layout must
        // contain the rvSajikan, progressBar, tvEmpty, title and btnBack ids.
        setContentView(R.layout.activity_sajikan)

        findViewById<TextView>(R.id.title).text = "Void / Cancel Pesanan"
        window.statusBarColor = ContextCompat.getColor(this, R.color.orange)

        sessionManager = SessionManager(this)

        findViewById<View>(R.id.btnBack).setOnClickListener {
            finish()
        }

        rvSajikan = findViewById(R.id.rvSajikan)
        progressBar = findViewById(R.id.progressBar)
        tvEmpty = findViewById(R.id.tvEmpty)

        rvSajikan.layoutManager = LinearLayoutManager(this)

        // The list is loaded only here and again from a cancel response; nothing else refreshes
        // it.
        fetchSajikanData()
    }

    private fun fetchSajikanData() {
        // A missing user or merchant object ends the load silently, while missing fields get the
        // toast below.
        val user = sessionManager.fetchUserData() ?: return
        val merchant = sessionManager.fetchMerchantData() ?: return

        // Absent keys become "", so the single emptiness check below covers both absent and blank
        // values.
        val userId = user.get("userid")?.asString ?: ""
        val database = merchant.get("database")?.asString ?: ""

        if (userId.isEmpty() || database.isEmpty()) {
            Toast.makeText(this, "Data user atau merchant tidak lengkap", Toast.LENGTH_SHORT).show()
            return
        }

        // The spinner is shown before enqueueing and hidden in both callbacks.
        progressBar.visibility = View.VISIBLE
        tvEmpty.visibility = View.GONE

        RetrofitClient.instance.getSajikan(database, userId, "2").enqueue(object : Callback<List<PaymentMHistory>> {
            override fun onResponse(call: Call<List<PaymentMHistory>>, response: Response<List<PaymentMHistory>>) {
                progressBar.visibility = View.GONE
                if (response.isSuccessful) {
                    // A successful response with no body is treated as an empty list, which shows
                    // tvEmpty.
                    val list = response.body() ?: emptyList()
                    updateRecyclerView(list)
                } else {
                    // On an HTTP error the adapter is left unchanged, so any rows already shown
                    // stay.
                    Toast.makeText(this@CancelActivity, "Gagal mengambil data", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<List<PaymentMHistory>>, t: Throwable) {
                progressBar.visibility = View.GONE
                Toast.makeText(this@CancelActivity, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun updateRecyclerView(list: List<PaymentMHistory>) {
        if (list.isNotEmpty()) {
            // A new adapter is set for every list instead of updating the old one, because
            // SajikanAdapter holds its list fixed. The first lambda receives only the order id and
            // the second receives the whole row item.
            rvSajikan.adapter = SajikanAdapter(list, { id ->
                showOrderDetails(id)
            }, { item ->
                showCancelDialog(item)
            })
            tvEmpty.visibility = View.GONE
        } else {
            // Clearing the adapter removes rows left from an earlier list, for example after a
            // cancel returns nothing.
            rvSajikan.adapter = null
            tvEmpty.visibility = View.VISIBLE
        }
    }

    private fun showCancelDialog(item: PaymentMHistory) {
        // The view is inflated with no parent because the AlertDialog supplies the container.
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_cancel_order, null)
        val tvOrderSummary = dialogView.findViewById<TextView>(R.id.tvOrderSummary)
        val tvOrderDetails = dialogView.findViewById<TextView>(R.id.tvOrderDetails)
        val etReason = dialogView.findViewById<EditText>(R.id.etCancelReason)

        tvOrderSummary.text = "Pesanan #${item.id} - ${item.customer}"

        // Fetch and show items
        val merchant = sessionManager.fetchMerchantData()
        // Unlike the list load, an empty database value is not checked here, and the request is
        // still sent.
        val database = merchant?.get("database")?.asString ?: ""
        
        // This request runs while the dialog is already open, so tvOrderDetails keeps its layout
        // text until a callback overwrites it.
        RetrofitClient.instance.getPesanan(item.id, database).enqueue(object : Callback<List<OrderItem>> {
            override fun onResponse(call: Call<List<OrderItem>>, response: Response<List<OrderItem>>) {
                if (response.isSuccessful) {
                    val items = response.body() ?: emptyList()
                    val details = StringBuilder()
                    val format = NumberFormat.getInstance(Locale("id", "ID"))
                    var total = 0L
                    for (orderItem in items) {
                        // Amounts arrive as strings, and null or non-numeric values count as 0.
                        // The total adds the server's subtotals and does not compute price times
                        // qty. For example, subtotals "15000" and "x" give a total of 15000, shown
                        // as "Rp 15.000" with id-ID grouping.
                        val price = orderItem.harga?.toLongOrNull() ?: 0L
                        val subtotal = orderItem.total?.toLongOrNull() ?: 0L
                        total += subtotal
                        details.append("${orderItem.menu} x ${orderItem.qty}\n")
                        details.append("Rp ${format.format(price)} = Rp ${format.format(subtotal)}\n")
                        details.append("----------------------------\n")
                    }
                    details.append("Total: Rp ${format.format(total)}")
                    tvOrderDetails.text = details.toString()
                } else {
                    tvOrderDetails.text = "Gagal memuat detail pesanan."
                }
            }

            override fun onFailure(call: Call<List<OrderItem>>, t: Throwable) {
                tvOrderDetails.text = "Error: ${t.message}"
            }
        })

        // The dialog is shown at once, without waiting for the items request above.
        AlertDialog.Builder(this)
            .setTitle("Void / Cancel Pesanan")
            .setView(dialogView)
            .setPositiveButton("Proses Batal") { _, _ ->
                val reason = etReason.text.toString()
                // The positive button of an AlertDialog always dismisses it, so an empty reason
                // shows the toast and closes the dialog, and the user must open it again.
                if (reason.isEmpty()) {
                    Toast.makeText(this, "Alasan harus diisi", Toast.LENGTH_SHORT).show()
                } else {
                    processCancel(item.id, reason)
                }
            }
            .setNegativeButton("Tutup", null)
            .show()
    }

    private fun processCancel(orderId: String, reason: String) {
        val user = sessionManager.fetchUserData() ?: return
        val merchant = sessionManager.fetchMerchantData() ?: return
        progressBar.visibility = View.VISIBLE

        val userId = user.get("userid")?.asString ?: ""
        val database = merchant.get("database")?.asString ?: ""

        // An empty id or database ends the cancel without a toast.
        if (userId.isEmpty()) return
        if (database.isEmpty()) return

        // Cancel the order with the given reason; the response is the refreshed list
        RetrofitClient.instance.getSajikan(database, userId, "3", orderId, reason).enqueue(object : Callback<List<PaymentMHistory>> {
            override fun onResponse(call: Call<List<PaymentMHistory>>, response: Response<List<PaymentMHistory>>) {
                progressBar.visibility = View.GONE
                // An unsuccessful response gives no message and leaves the list as it was.
                if (response.isSuccessful) {
                    Toast.makeText(this@CancelActivity, "Pesanan berhasil dibatalkan", Toast.LENGTH_SHORT).show()
                    val list = response.body() ?: emptyList()
                    updateRecyclerView(list)
                }
            }

            override fun onFailure(call: Call<List<PaymentMHistory>>, t: Throwable) {
                progressBar.visibility = View.GONE
                Toast.makeText(this@CancelActivity, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun showOrderDetails(orderId: String) {
        val merchant = sessionManager.fetchMerchantData()
        val database = merchant?.get("database")?.asString ?: ""

        // The toast covers the wait, since no spinner is used for this request.
        Toast.makeText(this, "Memuat detail pesanan...", Toast.LENGTH_SHORT).show()

        RetrofitClient.instance.getPesanan(orderId, database).enqueue(object : Callback<List<OrderItem>> {
            override fun onResponse(call: Call<List<OrderItem>>, response: Response<List<OrderItem>>) {
                // The screen may have closed while the request ran; a dialog needs a live window.
                if (isFinishing || isDestroyed) return
                if (response.isSuccessful) {
                    val items = response.body() ?: emptyList()
                    // A dialog is shown only when the order has at least one item.
                    if (items.isNotEmpty()) {
                        displayOrderDialog(orderId, items)
                    } else {
                        Toast.makeText(this@CancelActivity, "Tidak ada detail pesanan", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this@CancelActivity, "Gagal memuat detail", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<List<OrderItem>>, t: Throwable) {
                Toast.makeText(this@CancelActivity, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * The formatting loop matches the one in showCancelDialog, so any change to the layout of the
     * details text has to be made in both places.
     */
    private fun displayOrderDialog(orderId: String, items: List<OrderItem>) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Detail Pesanan #$orderId")

        val details = StringBuilder()
        val format = NumberFormat.getInstance(Locale("id", "ID"))
        var total = 0L

        for (item in items) {
            val price = item.harga?.toLongOrNull() ?: 0L
            val subtotal = item.total?.toLongOrNull() ?: 0L
            total += subtotal

            details.append("${item.menu} x ${item.qty}\n")
            details.append("Rp ${format.format(price)} = Rp ${format.format(subtotal)}\n")
            details.append("----------------------------\n")
        }
        details.append("Total: Rp ${format.format(total)}")

        builder.setMessage(details.toString())
        builder.setPositiveButton("Tutup", null)
        builder.show()
    }

    /**
     * The list is fixed when the adapter is built; new data means a new adapter.
     */
    class SajikanAdapter(
        private val list: List<PaymentMHistory>,
        private val onDetailsClick: (String) -> Unit,
        private val onItemClick: (PaymentMHistory) -> Unit
    ) : RecyclerView.Adapter<SajikanAdapter.ViewHolder>() {

        /**
         * Finds the row's views once in item_payment_history and keeps them for reuse.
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

            // Format Date
            val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val outputFormat = SimpleDateFormat("dd MMMM yyyy, HH:mm", Locale("id", "ID"))
            try {
                val date = inputFormat.parse(item.tstamp)
                holder.tvDate.text = outputFormat.format(date)
            } catch (e: Exception) {
                holder.tvDate.text = item.tstamp
            }

            // Format Currency
            val amount = item.total?.toLongOrNull() ?: 0L
            val format = NumberFormat.getInstance(Locale("id", "ID"))
            holder.tvAmount.text = "Rp ${format.format(amount)}"

            holder.tvNote.text = item.customer
            holder.tvIdIp.text = "#${item.id}"

            // Both branches set a color because holders are recycled, and a reused row would
            // otherwise keep the color of its previous item.
            if (item.status == "1") {
                holder.tvAmount.setTextColor(Color.MAGENTA)
            } else {
                holder.tvAmount.setTextColor(Color.BLACK)
            }

            // The print button is reused to show order details
            holder.btnCetak.text = "Detail"
            // Puts the search16 icon on top in place of whatever the layout defines; the zeros
            // mean no drawable on the other sides.
            holder.btnCetak.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.search16, 0, 0)
            // The listener is replaced on every bind, so a recycled holder reports the id of its
            // current item and not an old one.
            holder.btnCetak.setOnClickListener {
                onDetailsClick(item.id)
            }

            // Set click listener for the whole item
            holder.itemView.setOnClickListener {
                onItemClick(item)
            }
        }

        override fun getItemCount() = list.size
    }
}

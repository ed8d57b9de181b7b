/*
 * Lists payment records fetched from the server for the logged-in user and merchant, and lets the
 * user settle one of them. On create the activity loads the list through getSajikan. Tapping a row
 * opens a payment dialog that also loads that order's line items. The row's button loads the same
 * items into a read-only dialog. Confirming a payment sends getSajikan again with the order id,
 * method and amount, and the list it returns replaces the adapter; the user id and the merchant's
 * database name are read from SessionManager on each request.
 */
package id.co.bravomex.billing

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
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

import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BayarActivity : AppCompatActivity() {

    /**
     * All four are set in onCreate before fetchSajikanData runs, and every later method reads
     * them, so none of the other methods may run before onCreate.
     */
    private lateinit var sessionManager: SessionManager
    private lateinit var rvSajikan: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sajikan)

        // The shared layout's title view is given this screen's own heading.
        findViewById<TextView>(R.id.title).text = "Pembayaran"
        window.statusBarColor = ContextCompat.getColor(this, R.color.orange)

        sessionManager = SessionManager(this)
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        rvSajikan = findViewById(R.id.rvSajikan)
        progressBar = findViewById(R.id.progressBar)
        tvEmpty = findViewById(R.id.tvEmpty)
        rvSajikan.layoutManager = LinearLayoutManager(this)

        fetchSajikanData()
    }

    /**
     * Returns silently if either session record is absent, and shows a toast if either value is
     * empty. Otherwise it shows the spinner until a callback hides it. On success a null body is
     * treated as an empty list, which ends in the empty-state view.
     */
    private fun fetchSajikanData() {
        val userData = sessionManager.fetchUserData() ?: return
        val merchantData = sessionManager.fetchMerchantData() ?: return
        val userid = userData["userid"]?.asString ?: ""
        val database = merchantData["database"]?.asString ?: ""

        if (userid.isEmpty() || database.isEmpty()) {
            Toast.makeText(this, "Data user atau merchant tidak lengkap", Toast.LENGTH_SHORT).show()
            return
        }

        progressBar.visibility = View.VISIBLE
        tvEmpty.visibility = View.GONE

        // processBayar uses the same endpoint with extra arguments to submit a payment; here only
        // the three leading arguments are passed.
        RetrofitClient.instance.getSajikan(database, userid, "2")
            .enqueue(object : Callback<List<PaymentMHistory>> {
                override fun onResponse(call: Call<List<PaymentMHistory>>, response: Response<List<PaymentMHistory>>) {
                    progressBar.visibility = View.GONE
                    if (response.isSuccessful) {
                        updateRecyclerView(response.body() ?: emptyList())
                    } else {
                        Toast.makeText(this@BayarActivity, "Gagal mengambil data", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onFailure(call: Call<List<PaymentMHistory>>, t: Throwable) {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this@BayarActivity, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * A new adapter is built for every list rather than updated in place. For an empty list the
     * adapter is cleared so rows from an earlier load do not stay on screen.
     */
    private fun updateRecyclerView(list: List<PaymentMHistory>) {
        if (list.isEmpty()) {
            rvSajikan.adapter = null
            tvEmpty.visibility = View.VISIBLE
        } else {
            rvSajikan.adapter = SajikanAdapter(list,
                onDetailsClick = { id -> showOrderDetails(id) },
                onItemClick = { item -> showBayarDialog(item) })
            tvEmpty.visibility = View.GONE
        }
    }

    /**
     * Builds and shows the payment dialog for one row and fetches the order's line items into it
     * asynchronously. Validation of the paid amount uses the row's own total, not the sum of the
     * fetched items.
     */
    private fun showBayarDialog(item: PaymentMHistory) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_bayar_order, null)
        val tvOrderSummary = dialogView.findViewById<TextView>(R.id.tvOrderSummary)
        val tvOrderDetails = dialogView.findViewById<TextView>(R.id.tvOrderDetails)
        val rgPaymentMethod = dialogView.findViewById<RadioGroup>(R.id.rgPaymentMethod)
        val llCashInput = dialogView.findViewById<LinearLayout>(R.id.llCashInput)
        val etJumlahBayar = dialogView.findViewById<EditText>(R.id.etJumlahBayar)

        tvOrderSummary.text = "#${item.id} - ${item.customer}"

        // If merchant data is missing, the items request is still sent with an empty database
        // name.
        val merchantData = sessionManager.fetchMerchantData()
        val database = merchantData?.get("database")?.asString ?: ""

        // The bill comes from the row's total string. For example "150000" gives 150000, while
        // "150.000" or null gives 0 because toLongOrNull accepts only plain digits. With a bill of
        // 0, any cash amount passes the later check.
        val totalTagihan = item.total?.toLongOrNull() ?: 0L
        etJumlahBayar.setText(totalTagihan.toString())
        // Selecting the prefilled amount on tap or focus lets typing replace it instead of
        // appending to it.
        etJumlahBayar.setOnClickListener { etJumlahBayar.selectAll() }
        etJumlahBayar.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) etJumlahBayar.selectAll()
        }

        // The cash-amount row is shown only while rbCash is checked; its visibility before any
        // change comes from the layout.
        rgPaymentMethod.setOnCheckedChangeListener { _, checkedId ->
            llCashInput.visibility = if (checkedId == R.id.rbCash) View.VISIBLE else View.GONE
        }

        // The dialog is shown before this response arrives, so tvOrderDetails is filled in later,
        // or replaced by an error text.
        RetrofitClient.instance.getPesanan(item.id, database)
            .enqueue(object : Callback<List<OrderItem>> {
                override fun onResponse(call: Call<List<OrderItem>>, response: Response<List<OrderItem>>) {
                    if (response.isSuccessful) {
                        val list = response.body() ?: emptyList()
                        val builder = StringBuilder()
                        val formatter = NumberFormat.getInstance(Locale("id", "ID"))
                        var totalCalculated = 0L

                        for (detail in list) {
                            val harga = detail.harga?.toLongOrNull() ?: 0L
                            val itemTotal = detail.total?.toLongOrNull() ?: 0L
                            // The displayed total is the sum of item totals. For example, lines
                            // with totals "30000" and "5000" give 35000, shown as "35.000" with
                            // id-ID grouping.
                            totalCalculated += itemTotal
                            builder.append("${detail.qty} x ${detail.menu}\n")
                            builder.append("  @${formatter.format(harga)} = Rp ${formatter.format(itemTotal)}\n\n")
                        }
                        builder.append("Total Tagihan: Rp ${formatter.format(totalCalculated)}")
                        tvOrderDetails.text = builder.toString()
                    } else {
                        tvOrderDetails.text = "Gagal memuat detail pesanan."
                    }
                }

                override fun onFailure(call: Call<List<OrderItem>>, t: Throwable) {
                    tvOrderDetails.text = "Error: ${t.message}"
                }
            })

        // The positive button gets no listener here; one is attached after show() below.
        val dialog = AlertDialog.Builder(this)
            .setTitle("Bayar Pesanan")
            .setView(dialogView)
            .setPositiveButton("Proses Pembayaran", null)
            .setNegativeButton("Tutup", null)
            .create()

        dialog.show()

        // Set after show() so the dialog stays open when validation fails
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val selectedMethodId = rgPaymentMethod.checkedRadioButtonId
            val selectedRadioButton = dialogView.findViewById<RadioButton>(selectedMethodId)
            // The button's visible label is both the value sent to the server and the value
            // compared below, so the cash option's label must read exactly "Cash".
            val metodeBayar = selectedRadioButton.text.toString()
            val jumlahBayar = etJumlahBayar.text.toString()

            if (metodeBayar == "Cash") {
                if (jumlahBayar.isEmpty()) {
                    Toast.makeText(this, "Masukkan Jumlah Pembayaran", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // Text that does not parse becomes 0, which fails the check below unless the bill
                // is also 0. For example, with a bill of 50000, typing 45000 is rejected and 60000
                // is accepted.
                val jumlahBayarLong = jumlahBayar.toLongOrNull() ?: 0L
                if (jumlahBayarLong < totalTagihan) {
                    Toast.makeText(this, "Jumlah bayar harus lebih besar atau sama dengan total tagihan", Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                }
                // The typed string is sent as entered, not the parsed number, and the dialog
                // closes only after the request is started.
                processBayar(item.id, metodeBayar, jumlahBayar)
                dialog.dismiss()
            } else {
                // Methods other than cash always send the row's bill total as the amount.
                processBayar(item.id, metodeBayar, totalTagihan.toString())
                dialog.dismiss()
            }
        }
    }

    /**
     * Submits a payment for order id through getSajikan. On success it replaces the list with the
     * server's response, so a settled order drops out only if the server leaves it out.
     */
    private fun processBayar(id: String, metode: String, jumlahBayar: String) {
        val userData = sessionManager.fetchUserData() ?: return
        val merchantData = sessionManager.fetchMerchantData() ?: return
        progressBar.visibility = View.VISIBLE
        val userid = userData["userid"]?.asString ?: ""
        val database = merchantData["database"]?.asString ?: ""
        if (userid.isEmpty()) return
        if (database.isEmpty()) return

        // The order id goes in the fourth argument and null in the fifth, followed by the method
        // label and the amount string.
        RetrofitClient.instance.getSajikan(database, userid, "2", id, null, metode, jumlahBayar)
            .enqueue(object : Callback<List<PaymentMHistory>> {
                override fun onResponse(call: Call<List<PaymentMHistory>>, response: Response<List<PaymentMHistory>>) {
                    progressBar.visibility = View.GONE
                    if (response.isSuccessful) {
                        Toast.makeText(this@BayarActivity, "Pembayaran berhasil diproses", Toast.LENGTH_SHORT).show()
                        updateRecyclerView(response.body() ?: emptyList())
                    } else {
                        Toast.makeText(this@BayarActivity, "Gagal memproses pembayaran", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onFailure(call: Call<List<PaymentMHistory>>, t: Throwable) {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this@BayarActivity, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Fetches one order's line items and shows them in a read-only dialog, or a toast when the
     * request fails or returns no items.
     */
    private fun showOrderDetails(orderId: String) {
        val merchantData = sessionManager.fetchMerchantData()
        val database = merchantData?.get("database")?.asString ?: ""

        Toast.makeText(this, "Memuat detail pesanan...", Toast.LENGTH_SHORT).show()

        RetrofitClient.instance.getPesanan(orderId, database)
            .enqueue(object : Callback<List<OrderItem>> {
                override fun onResponse(call: Call<List<OrderItem>>, response: Response<List<OrderItem>>) {
                    // The screen may have closed while the request ran; a dialog needs a live window.
                    if (isFinishing || isDestroyed) return
                    if (response.isSuccessful) {
                        val list = response.body() ?: emptyList()
                        // An empty item list gives a toast instead of an empty dialog.
                        if (list.isNotEmpty()) {
                            displayOrderDialog(orderId, list)
                        } else {
                            Toast.makeText(this@BayarActivity, "Tidak ada detail pesanan", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(this@BayarActivity, "Gagal memuat detail", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onFailure(call: Call<List<OrderItem>>, t: Throwable) {
                    Toast.makeText(this@BayarActivity, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Builds the text from the items already fetched; lines read "menu x qty", the reverse of the
     * order used in the payment dialog. Prices are grouped with id-ID formatting, so 35000 prints
     * as "35.000".
     */
    private fun displayOrderDialog(orderId: String, items: List<OrderItem>) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Detail Pesanan #$orderId")

        val message = StringBuilder()
        val formatter = NumberFormat.getInstance(Locale("id", "ID"))
        var totalBayar = 0L

        for (item in items) {
            val harga = item.harga?.toLongOrNull() ?: 0L
            val total = item.total?.toLongOrNull() ?: 0L
            totalBayar += total
            message.append("${item.menu} x ${item.qty}\n")
            message.append("Rp ${formatter.format(harga)} = Rp ${formatter.format(total)}\n")
            message.append("----------------------------\n")
        }

        message.append("Total: Rp ${formatter.format(totalBayar)}")
        builder.setMessage(message.toString())
        builder.setPositiveButton("Tutup", null)
        builder.show()
    }

    /**
     * Holds a fixed list and passes clicks back to the activity through two callbacks: one for the
     * Detail button, which receives only the order id, and one for the whole row, which receives
     * the full record.
     */
    class SajikanAdapter(
        private val list: List<PaymentMHistory>,
        private val onDetailsClick: (String) -> Unit,
        private val onItemClick: (PaymentMHistory) -> Unit
    ) : RecyclerView.Adapter<SajikanAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_payment_history, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = list[position]
            // Both formatters are created on every bind; the stored timestamp is read in the
            // "yyyy-MM-dd HH:mm:ss" pattern and shown with the month name in Indonesian.
            val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val outputFormat = SimpleDateFormat("dd MMMM yyyy, HH:mm", Locale("id", "ID"))
            try {
                val date = inputFormat.parse(item.tstamp)
                holder.tvDate.text = outputFormat.format(date!!)
            } catch (_: Exception) {
                holder.tvDate.text = item.tstamp
            }
            val amountValue = item.total?.toLongOrNull() ?: 0L
            val formatter = NumberFormat.getInstance(Locale("id", "ID"))
            holder.tvAmount.text = "Rp ${formatter.format(amountValue)}"
            holder.tvNote.text = item.customer
            holder.tvIdIp.text = "#${item.id}"

            // Both branches set a color because holders are recycled; without the else, a reused
            // row would keep the magenta from an earlier item.
            if (item.status == "1") {
                holder.tvAmount.setTextColor(Color.MAGENTA)
            } else {
                holder.tvAmount.setTextColor(Color.BLACK)
            }

            // The button is relabelled "Detail" with a search icon on each bind, overriding
            // whatever the item layout defines.
            holder.btnCetak.text = "Detail"
            holder.btnCetak.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.search16, 0, 0)

            // Listeners are reassigned on every bind so a recycled holder acts on its current
            // item, not the one it showed before.
            holder.btnCetak.setOnClickListener {
                onDetailsClick(item.id)
            }

            holder.itemView.setOnClickListener {
                onItemClick(item)
            }
        }

        override fun getItemCount(): Int = list.size

        /**
         * Looks up the row's views once per holder so binding does not repeat the findViewById
         * calls.
         */
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvDate: TextView = view.findViewById(R.id.tvDate)
            val tvAmount: TextView = view.findViewById(R.id.tvAmount)
            val tvNote: TextView = view.findViewById(R.id.tvNote)
            val tvIdIp: TextView = view.findViewById(R.id.tvIdIp)
            val btnCetak: Button = view.findViewById(R.id.btnCetak)
        }
    }
}

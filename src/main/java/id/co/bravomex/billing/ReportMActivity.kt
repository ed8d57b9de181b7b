/*
 * Shows a filtered list of payment reports with totals, and on tap shows a text preview of one
 * order's items. The flow runs from the filter fields and spinner in onCreate, through
 * validateAndSubmit and submitReport (an asynchronous getReportM call), to displayReport, which
 * binds ReportAdapter; a row's details button goes through showOrderDetails (getPesanan) to
 * displayOrderDialog. sessionManager supplies the userid and database sent with both requests.
 * sdfDateTime is shared by validation and the picker, so picker output always matches the format
 * that validation expects.
 */
package id.co.bravomex.billing

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import id.co.bravomex.billing.api.OrderItem
import id.co.bravomex.billing.api.PaymentMHistory
import id.co.bravomex.billing.api.RetrofitClient

import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ReportMActivity : AppCompatActivity() {

    private lateinit var etStartDateTime: EditText
    private lateinit var etEndDateTime: EditText
    private lateinit var spinnerStatus: Spinner
    private lateinit var rvReport: RecyclerView
    private lateinit var layoutSummary: LinearLayout
    private lateinit var tvTotalBayar: TextView
    private lateinit var tvTotalCount: TextView
    private lateinit var progressBar: ProgressBar

    private lateinit var sessionManager: SessionManager
    private val calendar = Calendar.getInstance()
    /**
     * One pattern for both fields, used to parse them in validateAndSubmit and showDateTimePicker
     * and to write picker results back.
     */
    private val sdfDateTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    
    /**
     * Indexed by spinner position, so its order must stay parallel to statusLabels in onCreate.
     */
    private val statusValues = arrayOf("", "1", "2", "3")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reportm)

        window.statusBarColor = ContextCompat.getColor(this, R.color.orange)
        sessionManager = SessionManager(this)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        etStartDateTime = findViewById(R.id.etStartDateTime)
        etEndDateTime = findViewById(R.id.etEndDateTime)
        spinnerStatus = findViewById(R.id.spinnerStatus)
        rvReport = findViewById(R.id.rvReport)
        layoutSummary = findViewById(R.id.layoutSummary)
        tvTotalBayar = findViewById(R.id.tvTotalBayar)
        tvTotalCount = findViewById(R.id.tvTotalCount)
        progressBar = findViewById(R.id.progressBar)

        rvReport.layoutManager = LinearLayoutManager(this)

        // Position i here sends statusValues[i] to the server, so adding or reordering a label
        // needs the same change in statusValues.
        val statusLabels = arrayOf("Semua Status", "Belum Bayar", "Selesai", "Batal")
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, statusLabels)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerStatus.adapter = adapter

        // Must run after the EditTexts are looked up above, since it writes into them.
        setDefaultFilters()

        etStartDateTime.setOnClickListener { showDateTimePicker(etStartDateTime) }
        etEndDateTime.setOnClickListener { showDateTimePicker(etEndDateTime) }

        findViewById<View>(R.id.btnSubmitReport).setOnClickListener {
            validateAndSubmit()
        }
    }

    /**
     * Fills both fields with the whole current day in device local time, from midnight to the last
     * second.
     */
    private fun setDefaultFilters() {
        val today = Calendar.getInstance().time
        val sdfDate = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val dateStr = sdfDate.format(today)
        etStartDateTime.setText("$dateStr 00:00:00")
        etEndDateTime.setText("$dateStr 23:59:59")
    }

    /**
     * Rejects empty fields, unparsable text, an end before the start, and ranges over three whole
     * days. toDays truncates, so day 1 00:00:00 to day 4 23:59:59 gives 3 and passes, while day 1
     * 00:00:00 to day 5 00:00:00 gives 4 and is rejected.
     */
    private fun validateAndSubmit() {
        val start = etStartDateTime.text.toString()
        val end = etEndDateTime.text.toString()
        val selectedStatus = statusValues[spinnerStatus.selectedItemPosition]

        if (start.isEmpty() || end.isEmpty()) {
            Toast.makeText(this, "Silakan lengkapi filter waktu", Toast.LENGTH_SHORT).show()
            return
        }

        try {
            // A malformed string throws here and ends up in the catch below, which shows the
            // format error toast.
            val dStart = sdfDateTime.parse(start)
            val dEnd = sdfDateTime.parse(end)
            
            if (dStart != null && dEnd != null) {
                val diff = dEnd.time - dStart.time
                val days = TimeUnit.MILLISECONDS.toDays(diff)
                
                // A zero difference, the same start and end, passes this check.
                if (diff < 0) {
                    Toast.makeText(this, "Waktu akhir harus setelah waktu awal", Toast.LENGTH_SHORT).show()
                    return
                }

                if (days > 3) {
                    Toast.makeText(this, "Maksimal rentang laporan adalah 3 hari", Toast.LENGTH_SHORT).show()
                    return
                }

                submitReport(start, end, selectedStatus)
            }
        } catch (e: Exception) {
            Toast.makeText(this, "Format waktu salah", Toast.LENGTH_SHORT).show()
        }
    }

    private fun submitReport(start: String, end: String, status: String) {
        val userData = sessionManager.fetchUserData()
        val userid = userData?.get("userid")?.asString ?: ""
        val merchantData = sessionManager.fetchMerchantData()
        val database = merchantData?.get("database")?.asString ?: ""

        // Only userid is checked; database falls back as shown above and is sent unchecked.
        if (userid.isEmpty()) {
            Toast.makeText(this, "User ID tidak ditemukan", Toast.LENGTH_SHORT).show()
            return
        }

        // Old results are hidden before the request, and only displayReport shows them again, so
        // on an empty result, an HTTP error or a failure the screen keeps just the toast.
        progressBar.visibility = View.VISIBLE
        layoutSummary.visibility = View.GONE
        rvReport.visibility = View.GONE

        // enqueue returns at once, and Retrofit on Android delivers both callbacks on the main
        // thread, so they can touch views directly.
        RetrofitClient.getInstance().getReportM(userid, start, end, database, status).enqueue(object : Callback<List<PaymentMHistory>> {
            override fun onResponse(call: Call<List<PaymentMHistory>>, response: Response<List<PaymentMHistory>>) {
                progressBar.visibility = View.GONE
                if (response.isSuccessful) {
                    // A null body is treated like an empty list and gives the "no data" toast.
                    val reports = response.body() ?: emptyList()
                    if (reports.isNotEmpty()) {
                        displayReport(reports)
                    } else {
                        Toast.makeText(this@ReportMActivity, "Tidak ada data untuk periode ini", Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(this@ReportMActivity, "Gagal memuat laporan", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<List<PaymentMHistory>>, t: Throwable) {
                progressBar.visibility = View.GONE
                Toast.makeText(this@ReportMActivity, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Totals are strings: values like null or non-numeric text count as 0. For "15000", null and
     * "abc" the sum is 15000, shown as "Rp 15.000" with the Indonesian dot grouping.
     */
    private fun displayReport(reports: List<PaymentMHistory>) {
        var totalSum = 0L
        reports.forEach { totalSum += it.total?.toLongOrNull() ?: 0L }
        
        val nf = NumberFormat.getInstance(Locale("id", "ID"))
        tvTotalBayar.text = "Rp ${nf.format(totalSum)}"
        tvTotalCount.text = reports.size.toString()
        
        layoutSummary.visibility = View.VISIBLE
        rvReport.visibility = View.VISIBLE
        
        // A new adapter replaces any earlier one on each submit; the lambda routes a row's button
        // to showOrderDetails.
        rvReport.adapter = ReportAdapter(reports) { report ->
            showOrderDetails(report)
        }
    }

    private fun showOrderDetails(order: PaymentMHistory) {
        val merchantData = sessionManager.fetchMerchantData()
        val database = merchantData?.get("database")?.asString ?: ""
        
        Toast.makeText(this, "Memuat detail pesanan...", Toast.LENGTH_SHORT).show()
        
        // Items are looked up by the report's id in the merchant's database taken from the
        // session.
        RetrofitClient.getInstance().getPesanan(order.id, database).enqueue(object : Callback<List<OrderItem>> {
            override fun onResponse(call: Call<List<OrderItem>>, response: Response<List<OrderItem>>) {
                // The screen may have closed while the request ran; a dialog needs a live window.
                if (isFinishing || isDestroyed) return
                if (response.isSuccessful) {
                    val items = response.body() ?: emptyList()
                    if (items.isNotEmpty()) {
                        displayOrderDialog(order, items)
                    } else {
                        Toast.makeText(this@ReportMActivity, "Tidak ada detail pesanan", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this@ReportMActivity, "Gagal memuat detail", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<List<OrderItem>>, t: Throwable) {
                Toast.makeText(this@ReportMActivity, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Builds a monospaced-style receipt 32 columns wide, matching the dashed rules. Each item
     * prints its name, then "qty x price" on the left and "Rp amount" on the right, padded to 32.
     * For "2 x 15.000" (10 chars) and "Rp 30.000" (9 chars) the padding is 13 spaces. If the two
     * parts reach 32 or more, one space is used and the line runs longer.
     */
    private fun displayOrderDialog(order: PaymentMHistory, items: List<OrderItem>) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Detail Pesanan #${order.id}")
        
        val nf = NumberFormat.getInstance(Locale("id", "ID"))
        val sb = StringBuilder()
        
        sb.append("Waktu      : ${order.tstamp}\n")
        sb.append("Pelanggan  : ${order.customer ?: ""}\n")
        
        // Status "1" prints unpaid, "3" prints the note as the cancellation reason, and any other
        // value prints the payment method.
        if (order.status == "1") {
            sb.append("Pembayaran : Belum Bayar\n")
        } else if (order.status == "3") {
            sb.append("Dibatalkan : ${order.note}\n")
        } else {
            sb.append("Pembayaran : ${order.pembayaran}\n")
        }
        
        sb.append("--------------------------------\n")
        
        // The dialog total is summed from the items, with non-numeric totals counted as 0, not
        // taken from order.total.
        var totalSum = 0L
        items.forEach { item ->
            val t = item.total?.toLongOrNull() ?: 0L
            totalSum += t
            sb.append("${item.menu ?: ""}\n")
            val h = item.harga?.toLongOrNull() ?: 0L
            val left = "${item.qty ?: ""} x ${nf.format(h)}"
            val right = "Rp ${nf.format(t)}"
            val spaces = 32 - (left.length + right.length)
            if (spaces > 0) sb.append(left).append(" ".repeat(spaces)).append(right) else sb.append(left).append(" ").append(right)
            sb.append("\n")
        }
        
        sb.append("--------------------------------\n")
        
        // The 12-character label plus a 20-wide field makes 32 columns. " Rp 45.000" is 10 chars
        // and gets 10 leading spaces. padStart never truncates, so a longer amount widens the
        // line.
        val totalStr = " Rp ${nf.format(totalSum)}"
        val label = "TOTAL      :"
        sb.append(label).append(totalStr.padStart(20, ' ')).append("\n")
        
        sb.append("--------------------------------\n")
        
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_print_preview, null)
        dialogView.findViewById<TextView>(R.id.tvPreviewText).text = sb.toString()
        
        builder.setView(dialogView)
        // A null listener still closes the dialog when the button is pressed.
        builder.setPositiveButton("Tutup", null)
        builder.show()
    }

    /**
     * Seeds both pickers from the field's current value, or from now if it does not parse (the
     * empty catch). Choosing a date opens the time picker. The field changes only when a time is
     * confirmed, and seconds are forced to 0, so a picked end time ends in :00, not :59.
     */
    private fun showDateTimePicker(editText: EditText) {
        val currentCal = Calendar.getInstance()
        try {
            val dateStr = editText.text.toString()
            val d = sdfDateTime.parse(dateStr)
            if (d != null) currentCal.time = d
        } catch (e: Exception) {}

        DatePickerDialog(this, { _, year, month, dayOfMonth ->
            val cal = Calendar.getInstance()
            // The month is 0-based in both DatePickerDialog and Calendar, so it passes through
            // unchanged.
            cal.set(year, month, dayOfMonth)
            
            TimePickerDialog(this, { _, hourOfDay, minute ->
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay)
                cal.set(Calendar.MINUTE, minute)
                cal.set(Calendar.SECOND, 0)
                editText.setText(sdfDateTime.format(cal.time))
            }, currentCal.get(Calendar.HOUR_OF_DAY), currentCal.get(Calendar.MINUTE), true).show()
            
        }, currentCal.get(Calendar.YEAR), currentCal.get(Calendar.MONTH), currentCal.get(Calendar.DAY_OF_MONTH)).show()
    }

    /**
     * Binds one row per PaymentMHistory and hands the row's report to onDetailsClick when its
     * button is pressed.
     */
    class ReportAdapter(private val list: List<PaymentMHistory>, private val onDetailsClick: (PaymentMHistory) -> Unit) : RecyclerView.Adapter<ReportAdapter.ViewHolder>() {
        
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvDate = view.findViewById<TextView>(R.id.tvDate)
            val tvAmount = view.findViewById<TextView>(R.id.tvAmount)
            val tvNote = view.findViewById<TextView>(R.id.tvNote)
            val tvIdIp = view.findViewById<TextView>(R.id.tvIdIp)
            val btnCetak = view.findViewById<Button>(R.id.btnCetak)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_payment_history, parent, false)
            // Hidden on creation; shown again as a details button on bind
            view.findViewById<View>(R.id.btnCetak)?.visibility = View.GONE
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val report = list[position]
            
            // Shows tstamp as a day, Indonesian month name, year and time. A null or unparsable
            // tstamp (including the !! failing) falls back to the raw string.
            val sdfInput = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val sdfOutput = SimpleDateFormat("dd MMMM yyyy, HH:mm", Locale("id", "ID"))
            try {
                val date = sdfInput.parse(report.tstamp)
                holder.tvDate.text = sdfOutput.format(date!!)
            } catch (e: Exception) {
                holder.tvDate.text = report.tstamp
            }

            // Uses the same rule as the summary total: a missing or non-numeric total shows as Rp
            // 0.
            val amt = report.total?.toLongOrNull() ?: 0L
            val nf = NumberFormat.getInstance(Locale("id", "ID"))
            holder.tvAmount.text = "Rp ${nf.format(amt)}"
            
            // Color is set in each branch because holders are recycled and would otherwise keep
            // the previous row's color: magenta is unpaid, black is done, red is cancelled with
            // its reason.
            if (report.status == "1") {
                holder.tvNote.text = report.customer
                holder.tvIdIp.text = "Belum Bayar #${report.id}"
                holder.tvAmount.setTextColor(Color.MAGENTA)
            } else if (report.status == "2") {
                holder.tvNote.text = report.customer
                holder.tvIdIp.text = "${report.pembayaran} #${report.id}"
                holder.tvAmount.setTextColor(Color.BLACK)
            } else if (report.status == "3") {
                holder.tvNote.text = "${report.customer}\nAlasan: ${report.note}"
                holder.tvIdIp.text = "Void / Cancel #${report.id}"
                holder.tvAmount.setTextColor(Color.RED)
            }

            // Turns the print button into a details button with a top icon, and makes it visible
            // again after onCreateViewHolder hid it.
            holder.btnCetak.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.search16, 0, 0)
            holder.btnCetak.visibility = View.VISIBLE
            holder.btnCetak.setOnClickListener { onDetailsClick(report) }
        }

        /**
         * Uses the list passed at construction; a new list needs a new adapter, as displayReport
         * does.
         */
        override fun getItemCount() = list.size
    }
}

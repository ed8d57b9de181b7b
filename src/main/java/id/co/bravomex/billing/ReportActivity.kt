/*
 * Lets the signed-in user choose a start and end date-time and a status, then fetches that user's
 * payment history with Retrofit and shows a total plus a list. onCreate wires the views and fills
 * default filters. The submit button runs validateAndSubmit, then submitReport, whose callback
 * hands non-empty results to displayReport, which installs a ReportAdapter. The pickers, the
 * defaults and the validation all share the sdfDateTime pattern, so the text in both fields must
 * keep that shape. Every lateinit view is assigned in onCreate, so the other methods work only
 * after it has run.
 */
package id.co.bravomex.billing

import android.app.DatePickerDialog
import android.app.TimePickerDialog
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import id.co.bravomex.billing.api.PaymentHistory
import id.co.bravomex.billing.api.RetrofitClient
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ReportActivity : AppCompatActivity() {

    private lateinit var sessionManager: SessionManager
    private lateinit var etStartDateTime: EditText
    private lateinit var etEndDateTime: EditText
    private lateinit var rvReport: RecyclerView
    private lateinit var layoutSummary: LinearLayout
    private lateinit var tvTotalBayar: TextView
    private lateinit var tvTotalCount: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var spinnerStatus: Spinner

    private val calendar = Calendar.getInstance()
    /**
     * Used to write picker results into the fields and to parse them back during validation. Text
     * in any other shape makes validation show the format error.
     */
    private val sdfDateTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    /**
     * Indexed by the spinner position, in parallel with statusOptions in onCreate. Both arrays
     * must keep the same length and order, and the first option sends an empty status.
     */
    private val statusValues = arrayOf("", "1", "2", "3", "4")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report)

        sessionManager = SessionManager(this)
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        // Inisialisasi View
        etStartDateTime = findViewById(R.id.etStartDateTime)
        etEndDateTime = findViewById(R.id.etEndDateTime)
        rvReport = findViewById(R.id.rvReport)
        layoutSummary = findViewById(R.id.layoutSummary)
        tvTotalBayar = findViewById(R.id.tvTotalBayar)
        tvTotalCount = findViewById(R.id.tvTotalCount)
        progressBar = findViewById(R.id.progressBar)
        spinnerStatus = findViewById(R.id.spinnerStatus)

        rvReport.layoutManager = LinearLayoutManager(this)

        // Must come after the two EditTexts are assigned above, because it writes into them.
        setDefaultFilters()

        etStartDateTime.setOnClickListener { showDateTimePicker(etStartDateTime) }
        etEndDateTime.setOnClickListener { showDateTimePicker(etEndDateTime) }

        // Setup Spinner Status
        val statusOptions = arrayOf("Semua Status", "Bayar", "Refund", "Transfer", "Batal")
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, statusOptions)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerStatus.adapter = adapter

        findViewById<View>(R.id.btnSubmitReport).setOnClickListener {
            validateAndSubmit()
        }
    }

    /**
     * Fills both fields for the current device-local day D as "D 00:00:00" and "D 23:59:59", so
     * the first submit covers one whole day.
     */
    private fun setDefaultFilters() {
        val today = Calendar.getInstance().time
        val sdfDate = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val dateStr = sdfDate.format(today)

        etStartDateTime.setText("$dateStr 00:00:00")
        etEndDateTime.setText("$dateStr 23:59:59")
    }

    private fun validateAndSubmit() {
        val start = etStartDateTime.text.toString()
        val end = etEndDateTime.text.toString()
        // Picks the status value that matches the selected label, at the same index in
        // statusValues.
        val selectedStatus = statusValues[spinnerStatus.selectedItemPosition]

        if (start.isEmpty() || end.isEmpty()) {
            Toast.makeText(this, "Silakan lengkapi filter waktu", Toast.LENGTH_SHORT).show()
            return
        }

        // A malformed field makes parse throw, and the catch below turns that into the
        // format-error toast.
        try {
            val dStart = sdfDateTime.parse(start)
            val dEnd = sdfDateTime.parse(end)

            if (dStart != null && dEnd != null) {
                val diffInMs = dEnd.time - dStart.time
                // toDays truncates. A span of 3 days 23 hours gives 3 and passes. A span of
                // exactly 4 days gives 4 and is rejected. So any span just under four days is
                // accepted.
                val diffInDays = TimeUnit.MILLISECONDS.toDays(diffInMs)

                // An equal start and end gives 0 and passes, so only an end earlier than the start
                // is refused.
                if (diffInMs < 0) {
                    Toast.makeText(this, "Waktu akhir harus setelah waktu awal", Toast.LENGTH_SHORT).show()
                    return
                }

                if (diffInDays > 3) {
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
        // A missing session record or a missing "userid" key gives an empty string, which stops
        // the request below.
        val userId = userData?.get("userid")?.asString ?: ""

        if (userId.isEmpty()) {
            Toast.makeText(this, "User ID tidak ditemukan", Toast.LENGTH_SHORT).show()
            return
        }

        // Hides the summary and the list while loading, so results from an earlier query are not
        // shown next to the spinner.
        progressBar.visibility = View.VISIBLE
        layoutSummary.visibility = View.GONE
        rvReport.visibility = View.GONE

        RetrofitClient.getInstance().getReport(userId, start, end, status)
            .enqueue(object : Callback<List<PaymentHistory>> {
                override fun onResponse(call: Call<List<PaymentHistory>>, response: Response<List<PaymentHistory>>) {
                    progressBar.visibility = View.GONE
                    if (response.isSuccessful) {
                        // A null body counts as empty. In that case only a toast appears, and the
                        // summary and list stay hidden from before the request.
                        val data = response.body() ?: emptyList()
                        if (data.isNotEmpty()) {
                            displayReport(data)
                        } else {
                            Toast.makeText(this@ReportActivity, "Tidak ada data untuk periode ini", Toast.LENGTH_LONG).show()
                        }
                    } else {
                        Toast.makeText(this@ReportActivity, "Gagal memuat laporan", Toast.LENGTH_SHORT).show()
                    }
                }

                // Called when no HTTP response is produced. It clears the progress bar and shows
                // the throwable's message.
                override fun onFailure(call: Call<List<PaymentHistory>>, t: Throwable) {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this@ReportActivity, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
                }
            })
    }

    private fun displayReport(reports: List<PaymentHistory>) {
        // Kalkulasi berdasarkan field bayar (dalam ribuan)
        val totalNet = reports.sumOf { (it.bayar?.toLongOrNull() ?: 0L) * 1000 }

        // Indonesian grouping uses dots, so 130000 is shown as "Rp 130.000".
        val formatter = NumberFormat.getInstance(Locale("id", "ID"))
        tvTotalBayar.text = "Rp ${formatter.format(totalNet)}"
        tvTotalCount.text = reports.size.toString()

        layoutSummary.visibility = View.VISIBLE
        rvReport.visibility = View.VISIBLE
        rvReport.adapter = ReportAdapter(reports)
    }

    /**
     * Seeds both dialogs from the field's current text. If that text does not parse, the exception
     * is ignored and the dialogs start at the current time. A date pick opens a time pick, and
     * only the time pick writes back to the field.
     */
    private fun showDateTimePicker(editText: EditText) {
        val currentCal = Calendar.getInstance()
        try {
            val date = sdfDateTime.parse(editText.text.toString())
            if (date != null) currentCal.time = date
        } catch (e: Exception) {}

        DatePickerDialog(this, { _, year, month, day ->
            val cal = Calendar.getInstance()
            // DatePickerDialog passes a zero-based month, which matches what Calendar.set expects.
            cal.set(year, month, day)
            TimePickerDialog(this, { _, hour, minute ->
                cal.set(Calendar.HOUR_OF_DAY, hour)
                cal.set(Calendar.MINUTE, minute)
                // Seconds are forced to 0, so a picked end time such as 23:59 loses the :59
                // seconds that the default had.
                cal.set(Calendar.SECOND, 0)
                editText.setText(sdfDateTime.format(cal.time))
            }, currentCal.get(Calendar.HOUR_OF_DAY), currentCal.get(Calendar.MINUTE), true).show()
        }, currentCal.get(Calendar.YEAR), currentCal.get(Calendar.MONTH), currentCal.get(Calendar.DAY_OF_MONTH)).show()
    }

    /**
     * Binds each PaymentHistory to a row built from item_payment_history, using the same amount
     * scaling as the summary.
     */
    class ReportAdapter(private val list: List<PaymentHistory>) : RecyclerView.Adapter<ReportAdapter.ViewHolder>() {
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvDate: TextView = view.findViewById(R.id.tvDate)
            val tvAmount: TextView = view.findViewById(R.id.tvAmount)
            val tvNote: TextView = view.findViewById(R.id.tvNote)
            val tvIdIp: TextView = view.findViewById(R.id.tvIdIp)
            val btnCetak: Button = view.findViewById(R.id.btnCetak)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_payment_history, parent, false)
            // CETAK HILANG DI HALAMAN LAPORAN
            view.findViewById<View>(R.id.btnCetak)?.visibility = View.GONE
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = list[position]

            // Format Tanggal
            val sdfIn = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val sdfOut = SimpleDateFormat("dd MMMM yyyy, HH:mm", Locale("id", "ID"))
            try {
                val date = sdfIn.parse(item.tstamp)
                holder.tvDate.text = sdfOut.format(date!!)
            } catch (e: Exception) {
                holder.tvDate.text = item.tstamp
            }

            // Format Nominal
            val realAmount = (item.bayar?.toLongOrNull() ?: 0L) * 1000
            val formatter = NumberFormat.getInstance(Locale("id", "ID"))
            holder.tvAmount.text = "Rp ${formatter.format(realAmount)}"

            holder.tvNote.text = item.note ?: ""
            holder.tvIdIp.text = "No. Reff: #" + item.id

            // Warna nominal: merah untuk nilai negatif atau void
            if (item.bayar?.startsWith("-") == true || item.note?.contains("void", ignoreCase = true) == true) {
                holder.tvAmount.setTextColor(0xFFD32F2F.toInt()) // Merah
            } else {
                holder.tvAmount.setTextColor(0xFF1A73E8.toInt()) // Biru
            }

            holder.btnCetak.visibility = View.GONE
        }

        override fun getItemCount() = list.size
    }
}

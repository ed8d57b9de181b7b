/*
 * Shows the signed-in user's payment history one page at a time and prints a receipt for a chosen
 * entry on a paired Bluetooth ESC/POS printer. onCreate wires the list, then fetchPaymentHistory
 * loads pages, using the timestamp of the last row received as the cursor for the next page.
 * Tapping an entry's print button goes through a Bluetooth permission check, a detail fetch that
 * falls back to the list row, and a preview dialog. From the preview the user can edit the admin
 * fee, which is stored in SessionManager and reread on every preview, or pick a printer, which
 * prints on a background thread.
 */
package id.co.bravomex.billing

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.toColorInt
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dantsu.escposprinter.EscPosPrinter
import com.dantsu.escposprinter.connection.DeviceConnection
import com.dantsu.escposprinter.connection.bluetooth.BluetoothPrintersConnections
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.journeyapps.barcodescanner.BarcodeEncoder

import id.co.bravomex.billing.api.PaymentHistory
import id.co.bravomex.billing.api.RetrofitClient

import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PaymentHistoryActivity : AppCompatActivity() {

    private lateinit var sessionManager: SessionManager
    private lateinit var rvPaymentHistory: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var btnLoadMore: Button
    private lateinit var tvEmptyMessage: TextView
    
    /**
     * Rows are only appended, never cleared. The adapter is built on this same list object, so
     * addAll plus notifyDataSetChanged is enough to show a new page.
     */
    private val historyList = mutableListOf<PaymentHistory>()
    private lateinit var adapter: PaymentHistoryAdapter
    /**
     * Paging cursor: null means the first page. Otherwise it holds the tstamp of the last row of
     * the most recent non-empty page, and "Load more" sends it back to the server.
     */
    private var lastTstamp: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_history)

        sessionManager = SessionManager(this)

        rvPaymentHistory = findViewById(R.id.rvPaymentHistory)
        progressBar = findViewById(R.id.progressBar)
        btnLoadMore = findViewById(R.id.btnLoadMore)
        tvEmptyMessage = findViewById(R.id.tvEmptyMessage)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        // The callback runs on a row's print button. The adapter only shows that button for
        // positive, non-void amounts.
        adapter = PaymentHistoryAdapter(historyList) { history ->
            checkBluetoothPermissionsAndFetchDetail(history)
        }
        rvPaymentHistory.layoutManager = LinearLayoutManager(this)
        rvPaymentHistory.adapter = adapter

        btnLoadMore.setOnClickListener {
            fetchPaymentHistory(lastTstamp)
        }

        fetchPaymentHistory(null)
    }

    /**
     * Android 12 (S) and above need the runtime BLUETOOTH_SCAN and BLUETOOTH_CONNECT permissions.
     * Older versions use the legacy pair plus fine location. Only permissions not yet granted are
     * requested.
     */
    private fun checkBluetoothPermissionsAndFetchDetail(history: PaymentHistory) {
        val permissions = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions.add(Manifest.permission.BLUETOOTH_SCAN)
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            permissions.add(Manifest.permission.BLUETOOTH)
            permissions.add(Manifest.permission.BLUETOOTH_ADMIN)
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        if (missing.isNotEmpty()) {
            // Request code 1001 must match the check in onRequestPermissionsResult. After a grant
            // no preview opens on its own, so the user has to tap print again.
            ActivityCompat.requestPermissions(this, missing.toTypedArray(), 1001)
        } else {
            fetchDetailAndShowPreview(history)
        }
    }

    /**
     * Asks the server for the full record, which may carry customer name, address and contact.
     * Both an HTTP error and a network failure fall back to the list row, so a preview still
     * appears, only without the optional fields.
     */
    private fun fetchDetailAndShowPreview(history: PaymentHistory) {
        progressBar.visibility = View.VISIBLE
        RetrofitClient.getInstance()
            .getTransactionDetail(history.id, history.ip)
            .enqueue(object : Callback<PaymentHistory> {
                override fun onResponse(call: Call<PaymentHistory>, response: Response<PaymentHistory>) {
                    progressBar.visibility = View.GONE
                    if (response.isSuccessful) {
                        val fullDetail = response.body()
                        fullDetail?.let { showPrintPreview(it) }
                    } else {
                        // Fallback to basic history if detail fails
                        showPrintPreview(history)
                    }
                }

                override fun onFailure(call: Call<PaymentHistory>, t: Throwable) {
                    progressBar.visibility = View.GONE
                    // Fallback to basic history
                    showPrintPreview(history)
                }
            })
    }

    /**
     * Builds one receipt string in ESC/POS printer markup. The same string feeds the printer and,
     * with the tags stripped, the on-screen preview. The admin fee is reread from SessionManager
     * on each call, so reopening after "Set Admin" shows the new total.
     */
    private fun showPrintPreview(history: PaymentHistory) {
        // bayar is stored in thousands. For example, "25" becomes 25 × 1000 = 25000, which the
        // id-ID grouping formats as "Rp 25.000". With an admin fee of 2500 the total is "Rp
        // 27.500". A missing or non-numeric value counts as 0.
        val bayarVal = history.bayar?.toLongOrNull() ?: 0L
        val tagihan = bayarVal * 1000
        val admin = sessionManager.fetchAdminFee()
        val total = tagihan + admin

        val format = NumberFormat.getInstance(Locale("id", "ID"))
        val tagihanStr = "Rp " + format.format(tagihan)
        val adminStr = "Rp " + format.format(admin)
        val totalStr = "Rp " + format.format(total)

        // The same payload is rendered as the preview QR bitmap and as the printer's qrcode tag,
        // so both encode identical text.
        val qrData = "TXID:${history.id}|IDPEL:${history.ip}"
        
        // Ambil bagian periode dari keterangan jika ada
        val keterangan = if (history.note != null && history.note.contains("periode ") && history.note.contains(" via"))
            // Keeps only the text between "periode " and " via". For example, "Bayar periode X via
            // kasir" gives "X". If either marker is missing, the whole note is used. A null note
            // later prints as an empty line.
            history.note.substringAfter("periode ").substringBefore(" via") else history.note

        // Converts the server format yyyy-MM-dd HH:mm:ss to day-first output. If parsing throws (a
        // null or differently shaped tstamp), the raw string is printed instead.
        val sdfInput = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val sdfOutput = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale("id", "ID"))

        val receipt = StringBuilder()
            .append("[C]<b><font size='big'>CONTOH NET</font></b>\n")
            .append("[C]<b>000/EXT-XXX/CONTOH.POP/I/2000</b>\n")
            .append("[C]0800 00 000 000\n")
            .append("[C]--------------------------------\n")

        try {
            val parsedDate = sdfInput.parse(history.tstamp)
            receipt.append("[L]Waktu    : ${sdfOutput.format(parsedDate)}\n")
        } catch (e: Exception) {
            receipt.append("[L]Waktu    : ${history.tstamp}\n")
        }

        receipt.append("[L]No. Reff : ${history.id}\n")
            .append("[L]ID Pel.  : ${history.ip}\n")

        // The optional customer lines are printed only when non-empty. They are usually present
        // only when the detail fetch succeeded.
        if (!history.pelanggan.isNullOrEmpty()) receipt.append("[L]Nama     : ${history.pelanggan}\n")
        if (!history.alamat.isNullOrEmpty()) receipt.append("[L]Alamat   : ${history.alamat}\n")
        if (!history.kontak.isNullOrEmpty()) receipt.append("[L]Kontak   : ${history.kontak}\n")

        receipt.append("[L]Merchant : ${history.user}\n")
            .append("[C]--------------------------------\n")
            .append("[L]<b>Tagihan  : [R]$tagihanStr</b>\n")
            .append("[L]<b>Admin    : [R]$adminStr</b>\n")
            .append("[L]<b>TOTAL    : [R]$totalStr</b>\n")
            .append("[C]--------------------------------\n")
            .append("[L]Keterangan:\n")
            .append("[L]${keterangan ?: ""}\n")
            .append("[C]================================\n")
            .append("[C]Struk ini adalah bukti\n")
            .append("[C]pembayaran yang SAH.\n")
            .append("[C]Terima Kasih\n")

        val formattedReceipt = receipt.toString()

        // Menampilkan Dialog Pratinjau (Preview)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_print_preview, null)
        val tvPreviewText: TextView = dialogView.findViewById(R.id.tvPreviewText)
        val ivPreviewQr: ImageView = dialogView.findViewById(R.id.ivPreviewQr)

        // Strips the printer markup for the TextView. [R] becomes two spaces, so "[L]<b>Tagihan  :
        // [R]Rp 25.000</b>" shows as "Tagihan  :   Rp 25.000".
        val cleanText = formattedReceipt
            .replace("[C]", "")
            .replace("[L]", "")
            .replace("[R]", "  ")
            .replace("<b>", "")
            .replace("</b>", "")
            .replace("<font size='big'>", "")
            .replace("</font>", "")
        tvPreviewText.text = cleanText

        // If encoding fails, the exception is only logged and the preview still opens. The image
        // view's visibility then stays as set in the layout.
        try {
            val multiFormatWriter = MultiFormatWriter()
            val bitMatrix = multiFormatWriter.encode(qrData, BarcodeFormat.QR_CODE, 300, 300)
            ivPreviewQr.setImageBitmap(BarcodeEncoder().createBitmap(bitMatrix))
            ivPreviewQr.visibility = View.VISIBLE
        } catch (e: Exception) {
            e.printStackTrace()
        }

        AlertDialog.Builder(this)
            .setTitle("Pratinjau Struk")
            .setView(dialogView)
            .setNeutralButton("Set Admin") { _, _ ->
                showSetAdminDialog(history)
            }
            .setPositiveButton("Cetak") { _, _ ->
                selectPrinterAndPrint("$formattedReceipt[L]\n[C]<qrcode size='25'>$qrData</qrcode>\n[L]\n")
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    /**
     * Each button, including Cancel, reopens the preview, because choosing any dialog button has
     * already dismissed it. setCancelable(false) makes sure one of these buttons is the only way
     * out.
     */
    private fun showSetAdminDialog(history: PaymentHistory) {
        val etAdmin = EditText(this)
        etAdmin.inputType = InputType.TYPE_CLASS_NUMBER
        etAdmin.setText(sessionManager.fetchAdminFee().toString())
        etAdmin.setSelection(etAdmin.text.length)

        AlertDialog.Builder(this)
            .setTitle("Set Nominal Admin")
            .setMessage("Masukkan nominal biaya admin yang akan diatur:")
            .setView(etAdmin)
            .setPositiveButton("Simpan") { _, _ ->
                val newAdmin = etAdmin.text.toString().toIntOrNull() ?: 0
                if (newAdmin >= 0) {
                    sessionManager.saveAdminFee(newAdmin)
                    showPrintPreview(history) // Refresh Preview dengan Nominal Baru
                } else {
                    Toast.makeText(this, "Nominal tidak valid", Toast.LENGTH_SHORT).show()
                    showPrintPreview(history)
                }
            }
            .setNegativeButton("Batal") { _, _ ->
                showPrintPreview(history)
            }
            .setCancelable(false)
            .show()
    }

    private fun selectPrinterAndPrint(formattedText: String) {
        // Lists Bluetooth printers already paired with the device; no discovery is done here. An
        // empty or null result stops before any dialog is shown.
        val printersList = BluetoothPrintersConnections().list

        if (printersList == null || printersList.isEmpty()) {
            Toast.makeText(this, "Tidak ada printer Bluetooth yang terpasang (paired)", Toast.LENGTH_LONG).show()
            return
        }

        // Names follow the order of printersList, so the dialog's index `which` selects the
        // matching connection.
        val printerNames = printersList.map { it.device.name ?: "Unknown Device" }.toTypedArray()

        AlertDialog.Builder(this)
            .setTitle("Pilih Printer Bluetooth")
            .setItems(printerNames) { _, which ->
                val selectedPrinter = printersList[which]
                executePrint(selectedPrinter, formattedText)
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    private fun executePrint(printerConnection: DeviceConnection, formattedText: String) {
        // Connecting and writing block, so they run off the main thread; the result is shown on it.
        Thread {
            try {
                // 203 DPI, lebar area cetak 48mm, 32 karakter per baris
                val printer = EscPosPrinter(printerConnection, 203, 48f, 32)
                // Two extra blank lines feed the paper past the cutter after the QR code.
                printer.printFormattedText("$formattedText[L]\n[L]\n")
                runOnUiThread { Toast.makeText(this, "Mencetak...", Toast.LENGTH_SHORT).show() }
            } catch (e: Exception) {
                runOnUiThread { Toast.makeText(this, "Gagal mencetak: ${e.message}", Toast.LENGTH_LONG).show() }
            }
        }.start()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1001) {
            // An empty grantResults array means the request was interrupted, so it is treated the
            // same as a denial.
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                Toast.makeText(this, "Izin diberikan, silakan klik cetak lagi", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "Izin Bluetooth diperlukan untuk mencetak", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Loads one page. A null tstamp means the first page, and only then are the spinner and empty
     * message reset. Without a user id nothing is requested and the list is left as is.
     */
    private fun fetchPaymentHistory(tstamp: String?) {
        val userData = sessionManager.fetchUserData()
        val userId = userData?.get("userid")?.asString ?: ""

        if (userId.isEmpty()) {
            Toast.makeText(this, "User ID not found", Toast.LENGTH_SHORT).show()
            return
        }

        if (tstamp == null) {
            progressBar.visibility = View.VISIBLE
            tvEmptyMessage.visibility = View.GONE
        }
        // The button is hidden and disabled while a request is in flight, so the same cursor
        // cannot be sent twice. Every callback path re-enables it and then hides it again when
        // there is nothing more to load.
        btnLoadMore.isEnabled = false
        btnLoadMore.visibility = View.GONE

        RetrofitClient.getInstance().getPaymentHistory(userId, tstamp)
            .enqueue(object : Callback<List<PaymentHistory>> {
                override fun onResponse(
                    call: Call<List<PaymentHistory>>,
                    response: Response<List<PaymentHistory>>
                ) {
                    progressBar.visibility = View.GONE
                    btnLoadMore.isEnabled = true
                    btnLoadMore.visibility = View.VISIBLE

                    if (response.isSuccessful) {
                        val data = response.body() ?: emptyList()
                        if (data.isNotEmpty()) {
                            historyList.addAll(data)
                            adapter.notifyDataSetChanged()
                            // The new cursor comes from the last row of this page. This relies on
                            // the server returning rows ordered by tstamp.
                            lastTstamp = data.last().tstamp
                            btnLoadMore.visibility = View.VISIBLE
                            tvEmptyMessage.visibility = View.GONE
                        } else {
                            // An empty later page means the end of the history. An empty first
                            // page shows the empty-state message instead.
                            if (tstamp != null) {
                                showToast("No more data available")
                                btnLoadMore.visibility = View.GONE
                            } else {
                                tvEmptyMessage.visibility = View.VISIBLE
                                btnLoadMore.visibility = View.GONE
                            }
                        }
                    } else {
                        showToast("Failed to load history")
                        // The existing rows stay visible after a failure. The empty message
                        // appears only when nothing was ever loaded.
                        if (historyList.isEmpty()) tvEmptyMessage.visibility = View.VISIBLE
                    }
                }

                override fun onFailure(call: Call<List<PaymentHistory>>, t: Throwable) {
                    progressBar.visibility = View.GONE
                    btnLoadMore.isEnabled = true
                    btnLoadMore.visibility = View.VISIBLE
                    showToast("Error: ${t.message}")
                    if (historyList.isEmpty()) tvEmptyMessage.visibility = View.VISIBLE
                }
            })
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Reads from the activity's live list; the activity must call notify after changing it. Print
     * clicks go back through onPrintClick.
     */
    class PaymentHistoryAdapter(
        private val list: List<PaymentHistory>,
        private val onPrintClick: (PaymentHistory) -> Unit
    ) : RecyclerView.Adapter<PaymentHistoryAdapter.ViewHolder>() {

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvDate: TextView = view.findViewById(R.id.tvDate)
            val tvAmount: TextView = view.findViewById(R.id.tvAmount)
            val tvNote: TextView = view.findViewById(R.id.tvNote)
            val tvIdIp: TextView = view.findViewById(R.id.tvIdIp)
            val btnCetak: Button = view.findViewById(R.id.btnCetak)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_payment_history, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = list[position]

            // Row dates use a long day-month-year format with the month name in Indonesian. The
            // raw tstamp is used when parsing fails.
            val sdfInput = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val sdfOutput = SimpleDateFormat("dd MMMM yyyy, HH:mm", Locale("id", "ID"))
            try {
                val parsedDate = sdfInput.parse(item.tstamp)
                holder.tvDate.text = sdfOutput.format(parsedDate)
            } catch (e: Exception) {
                holder.tvDate.text = item.tstamp
            }

            val bayarVal = item.bayar?.toLongOrNull() ?: 0L
            val realAmount = bayarVal * 1000
            val format = NumberFormat.getInstance(Locale("id", "ID"))
            holder.tvAmount.text = "Rp ${format.format(realAmount)}"
            holder.tvNote.text = item.note ?: ""
            holder.tvIdIp.text = "No. Reff: #${item.id}"

            // The first match wins. A bayar starting with "-", or a note containing "void" in any
            // letter case, turns red with printing hidden. A positive amount is blue and
            // printable. Zero or non-numeric amounts are blue and not printable. For example, "-5"
            // is red, "10" is printable, and "0" is not.
            if (item.bayar?.startsWith("-") == true || item.note?.contains("void", true) == true) {
                holder.tvAmount.setTextColor("#D32F2F".toColorInt())
                holder.btnCetak.visibility = View.GONE
            } else if (bayarVal > 0) {
                holder.tvAmount.setTextColor("#1A73E8".toColorInt())
                holder.btnCetak.visibility = View.VISIBLE
            } else {
                holder.tvAmount.setTextColor("#1A73E8".toColorInt())
                holder.btnCetak.visibility = View.GONE
            }

            // The listener is set again on every bind, so a recycled holder always prints its
            // current item.
            holder.btnCetak.setOnClickListener {
                onPrintClick(item)
            }
        }

        override fun getItemCount(): Int = list.size
    }
}

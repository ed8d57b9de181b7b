/*
 * Shows one payment record passed in the launching intent under TRANSACTION_DATA, with a back
 * button that finishes the activity. If the extra is missing or is not a PaymentHistory,
 * displayData is skipped and the layout keeps its own placeholder texts. Otherwise, displayData
 * fills each field, reformats the timestamp, scales and colours the amount, and trims the note
 * down to its period part.
 */
package id.co.bravomex.billing

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import id.co.bravomex.billing.api.PaymentHistory
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale

class TransactionDetailActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transaction_detail)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        // Ambil data dari Intent
        val data = intent.getSerializableExtra("TRANSACTION_DATA") as? PaymentHistory

        if (data != null) {
            displayData(data)
        }
    }

    private fun displayData(data: PaymentHistory) {
        findViewById<TextView>(R.id.tvTransactionId).text = "No. Reff: #${data.id}"
        findViewById<TextView>(R.id.tvMerchantID).text = data.user
        findViewById<TextView>(R.id.tvMerchant).text = data.merchant ?: ""
        findViewById<TextView>(R.id.tvIp).text = data.ip
        findViewById<TextView>(R.id.tvPelanggan).text = data.pelanggan ?: "-"
        findViewById<TextView>(R.id.tvAlamat).text = data.alamat ?: "-"
        findViewById<TextView>(R.id.tvKontak).text = data.kontak ?: "-"

        // Format Tanggal
        val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val outputFormat = SimpleDateFormat("dd MMMM yyyy, HH:mm", Locale("id", "ID"))
        try {
            // A null parse result fails the !! and lands in the same catch as a ParseException, so
            // any unreadable timestamp is shown raw.
            val date = inputFormat.parse(data.tstamp)
            findViewById<TextView>(R.id.tvDate).text = outputFormat.format(date!!)
        } catch (e: Exception) {
            findViewById<TextView>(R.id.tvDate).text = data.tstamp
        }

        // Format Amount dengan logika Merah untuk Void/Minus
        val amountValue = (data.bayar?.toLongOrNull() ?: 0) * 1000
        val format = NumberFormat.getInstance(Locale("id", "ID"))
        findViewById<TextView>(R.id.tvAmount).text = "Rp ${format.format(amountValue)}"

        if (data.bayar?.startsWith("-") == true || data.note?.contains("void", ignoreCase = true) == true) {
            findViewById<TextView>(R.id.tvAmount).setTextColor(0xFFD32F2F.toInt()) // Warna Merah untuk Void/Minus
        }

        val noteText = data.note ?: ""

        var finalNote = noteText

        // Keeps the text between the first "periode " and the next " via" after it, so "Bayar
        // periode X via cash" shows "X". A note without both markers is shown whole.
        if (noteText.contains("periode ") && noteText.contains(" via")) {
            finalNote = noteText.substringAfter("periode ").substringBefore(" via")
        }

        findViewById<TextView>(R.id.tvNote).text = finalNote

    }
}

/*
 * Tests the merchant report. A date range from yesterday 00:00:00 to today 23:59:59 and a status
 * spinner give a total, a count and the rows, and each row's button opens an order detail dialog.
 * Switching the status filter narrows both totals and rows to the cancelled order.
 */
package id.co.bravomex.billing

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class ReportMTest : AppTest() {
    /**
     * Clicks the row's button, lets the work settle, and returns the preview text of the newest
     * dialog.
     */
    private fun details(list: RecyclerView, position: Int): String {
        row(list, position).findViewById<View>(R.id.btnCetak).performClick()
        settle()
        return ShadowAlertDialog.getLatestAlertDialog().findViewById<TextView>(R.id.tvPreviewText).text.toString()
    }

    @Test
    fun rangeAndStatusGiveTheTotalRowsAndOrderDetails() {
        val pos = signInMerchant()
        click(pos, R.id.menuReport)
        val report = follow(pos, ReportMActivity::class.java)
        // The range is built from the current date, from yesterday at midnight to the end of
        // today.
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val yesterday = Calendar.getInstance().apply { add(Calendar.DATE, -1) }.time
        report.findViewById<EditText>(R.id.etStartDateTime).setText(day.format(yesterday) + " 00:00:00")
        report.findViewById<EditText>(R.id.etEndDateTime).setText(day.format(java.util.Date()) + " 23:59:59")
        click(report, R.id.btnSubmitReport)
        // With every status, the four orders total Rp 119.000.
        assertEquals("Rp 119.000" to "4", text(report, R.id.tvTotalBayar) to text(report, R.id.tvTotalCount))
        val list = report.findViewById<RecyclerView>(R.id.rvReport)
        assertEquals(listOf("Belum Bayar #1", "Belum Bayar #2", "Cash #3", "Void / Cancel #4"),
            (0..3).map { text(row(list, it), R.id.tvIdIp) })
        // A cancelled order's note adds the cancellation reason under the customer name.
        assertEquals("Mbak Eka\nAlasan: Salah input", text(row(list, 3), R.id.tvNote))
        val paid = details(list, 2)
        // Detail of the cash order: 2 x 12.000 = 24.000 plus 1 x 5.000 = 5.000 gives 29.000.
        listOf("Pelanggan  : Mas Dodi\n", "Pembayaran : Cash\n", "Mie Ayam\n2 x 12.000             Rp 24.000\n",
            "Es Teh Manis\n1 x 5.000               Rp 5.000\n", "TOTAL      :           Rp 29.000\n")
            .forEach { assertTrue(paid, paid.contains(it)) }

        // Spinner index 3 leaves only the cancelled order: 1 row worth 24.000.
        report.findViewById<Spinner>(R.id.spinnerStatus).setSelection(3)
        click(report, R.id.btnSubmitReport)
        assertEquals("Rp 24.000" to "1", text(report, R.id.tvTotalBayar) to text(report, R.id.tvTotalCount))
        assertEquals("Void / Cancel #4", text(row(list, 0), R.id.tvIdIp))
        val cancelled = details(list, 0)
        // The cancelled order's detail shows the reason in place of a payment method.
        assertTrue(cancelled, cancelled.contains("Pelanggan  : Mbak Eka\nDibatalkan : Salah input\n"))
        leaveBeforeTheAnswer(report, row(list, 0).findViewById(R.id.btnCetak))
    }
}

/*
 * Tests the collector's report screen. submit fills the two date-time fields and the status
 * spinner and presses the button, and refs reads each row's reference. The cases cover a range
 * around the current time, the validation toasts for bad ranges, and a refund that shows up as a
 * negative void row.
 */
package id.co.bravomex.billing

import android.widget.EditText
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import id.co.bravomex.billing.api.RetrofitClient
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class ReportTest : AppTest() {
    private val format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    /**
     * Negative hours go forward, so ago(-1) is one hour from now, and ago(72) to ago(-1) covers
     * the last three days up to an hour ahead.
     */
    private fun ago(hours: Long) = LocalDateTime.now().minusHours(hours).format(format)

    private fun openReport(): ReportActivity {
        val main = signIn("kolektor1")
        click(main, R.id.menuReport)
        return follow(main, ReportActivity::class.java)
    }

    private fun submit(report: ReportActivity, start: String, end: String, status: Int = 0) {
        report.findViewById<EditText>(R.id.etStartDateTime).setText(start)
        report.findViewById<EditText>(R.id.etEndDateTime).setText(end)
        report.findViewById<Spinner>(R.id.spinnerStatus).setSelection(status)
        click(report, R.id.btnSubmitReport)
    }

    private fun refs(report: ReportActivity): List<String> {
        val list = report.findViewById<RecyclerView>(R.id.rvReport)
        return (0 until list.adapter!!.itemCount).map { text(row(list, it), R.id.tvIdIp) }
    }

    @Test
    fun rangeOfTheLastThreeDaysGivesTotalCountAndRows() {
        val report = openReport()
        submit(report, ago(72), ago(-1))
        assertEquals("Rp 950.000", text(report, R.id.tvTotalBayar))
        assertEquals("6", text(report, R.id.tvTotalCount))
        // Six payments, 5012 down to 5007, fall in the range and total 950.000.
        assertEquals((5012 downTo 5007).map { "No. Reff: #$it" }, refs(report))
    }

    @Test
    fun rangeMustBeOrderedAtMostThreeDaysAndWellFormed() {
        val report = openReport()
        // The checks come in this order: end before start, a span longer than 3 days (1 to 5
        // January), a start without a time, then a valid range with no data.
        submit(report, "2020-01-02 00:00:00", "2020-01-01 23:59:59")
        assertEquals("Waktu akhir harus setelah waktu awal", toast())
        submit(report, "2020-01-01 00:00:00", "2020-01-05 00:00:00")
        assertEquals("Maksimal rentang laporan adalah 3 hari", toast())
        submit(report, "2020-01-01", "2020-01-01 23:59:59")
        assertEquals("Format waktu salah", toast())
        // This range is accepted although it is almost four days long, while midnight 1 January to
        // midnight 5 January is refused.
        submit(report, "2020-01-01 00:00:00", "2020-01-04 23:59:59")
        assertEquals("Tidak ada data untuk periode ini", toast())
    }

    @Test
    fun refundStatusShowsOnlyTheVoidRows() {
        val report = openReport()
        // A refund for customer 1001 is made directly through RetrofitClient, and it must return
        // status 200 before the report is asked for.
        assertEquals(200, RetrofitClient.instance.processRefund(session.fetchAuthToken()!!, "1001").execute().body()!!.status)
        // Status index 2 shows only void rows: the refund appears as 5013 with a negative amount
        // of 150.000.
        submit(report, ago(72), ago(-1), status = 2)
        assertEquals("1", text(report, R.id.tvTotalCount))
        assertEquals("Rp -150.000", text(report, R.id.tvTotalBayar))
        assertEquals(listOf("No. Reff: #5013"), refs(report))
    }
}

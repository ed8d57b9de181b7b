/*
 * Tests the collector's payment history list and its receipt printing. The history screen shows
 * pages of payments newest first, and the load-more button asks for the next page, keeping the
 * rows it has when a request fails. Printing from a row first asks for Bluetooth permission. After
 * that it shows a preview dialog whose admin fee can be changed, then sends the receipt to a
 * paired printer chosen from a list.
 */
package id.co.bravomex.billing

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PaymentHistoryTest : AppTest() {
    private fun openHistory(): PaymentHistoryActivity {
        val main = signIn("kolektor1")
        click(main, R.id.menuHistory)
        return follow(main, PaymentHistoryActivity::class.java)
    }

    private fun list(history: PaymentHistoryActivity) = history.findViewById<RecyclerView>(R.id.rvPaymentHistory)

    /**
     * Reads the reference text of every row the adapter holds, by position.
     */
    private fun ids(history: PaymentHistoryActivity) =
        (0 until list(history).adapter!!.itemCount).map { text(row(list(history), it), R.id.tvIdIp) }

    /**
     * Expects Bluetooth to be granted already: clicking print on the first row then opens the
     * preview dialog, and its text is returned.
     */
    private fun preview(history: PaymentHistoryActivity): String {
        row(list(history), 0).findViewById<View>(R.id.btnCetak).performClick()
        settle()
        return dialog().findViewById<TextView>(R.id.tvPreviewText)!!.text.toString()
    }

    @Test
    fun pagesOfPaymentsLoadWithTheLastRowAsCursor() {
        val history = openHistory()
        // The first page holds ten rows, 5012 down to 5003.
        assertEquals((5012 downTo 5003).map { "No. Reff: #$it" }, ids(history))
        // With api stopped the load-more request fails, and the button stays visible so the same
        // page can be asked for again.
        api.stop()
        click(history, R.id.btnLoadMore)
        assertTrue(toast()!!.startsWith("Error: "))
        assertEquals(View.VISIBLE, history.findViewById<View>(R.id.btnLoadMore).visibility)
        restartStandIn()
        click(history, R.id.btnLoadMore)
        // After the restart the list continues below 5003, adding 5002 and 5001 for 12 rows in
        // all.
        assertEquals((5012 downTo 5001).map { "No. Reff: #$it" }, ids(history))
        click(history, R.id.btnLoadMore)
        // A further request finds nothing more, and the row count stays at 12.
        assertEquals("No more data available", toast())
        assertEquals(12, list(history).adapter!!.itemCount)
    }

    @Test
    fun receiptPreviewAdminFeeAndPrintToAPairedPrinter() {
        val history = openHistory()
        row(list(history), 0).findViewById<View>(R.id.btnCetak).performClick()
        // Without Bluetooth permission the first tap only requests it, with request code 1001.
        assertEquals(1001, shadowOf(history).lastRequestedPermission.requestCode)
        grantBluetooth()

        val note = text(row(list(history), 0), R.id.tvNote)
        var receipt = preview(history)
        // Worked total: a 150.000 bill plus the 2.500 admin fee gives 152.500, with dots as
        // thousands separators.
        assertTrue(receipt, receipt.contains("Tagihan  :   Rp 150.000\nAdmin    :   Rp 2.500\nTOTAL    :   Rp 152.500\n"))
        // The receipt's note is the part of the row note between "periode " and " via".
        assertTrue(receipt, receipt.contains("Keterangan:\n${note.substringAfter("periode ").substringBefore(" via")}\n="))
        val qr = dialog().findViewById<ImageView>(R.id.ivPreviewQr)!!
        assertEquals(View.VISIBLE, qr.visibility)
        assertNotNull(qr.drawable)

        // The neutral button opens an input for the admin fee. Entering 5000 and confirming
        // rebuilds the preview as 150.000 + 5.000 = 155.000.
        press(DialogInterface.BUTTON_NEUTRAL)
        firstEditText(dialog().window!!.decorView)!!.setText("5000")
        press(DialogInterface.BUTTON_POSITIVE)
        receipt = dialog().findViewById<TextView>(R.id.tvPreviewText)!!.text.toString()
        assertTrue(receipt, receipt.contains("Admin    :   Rp 5.000\nTOTAL    :   Rp 155.000\n"))
        press(DialogInterface.BUTTON_POSITIVE)
        // The positive button on the preview prints, which fails with a toast while no printer is
        // paired.
        assertEquals("Tidak ada printer Bluetooth yang terpasang (paired)", toast())

        val printer = pairPrinter()
        preview(history)
        press(DialogInterface.BUTTON_POSITIVE)
        // With a paired printer, the positive button shows a chooser listing paired device names,
        // and picking one starts the print.
        val chooser = dialog().listView
        assertEquals("Printer-58", chooser.adapter.getItem(0))
        chooser.performItemClick(null, 0, 0)
        await { toast() == "Mencetak..." }
        // The printer's writer thread must differ from the test thread, so the write happens off
        // the main thread. The printed text keeps the edited fee, uses a different spacing from
        // the preview, and carries the TXID/IDPEL line that ScanTest feeds back as a scanned code.
        assertNotSame(Thread.currentThread(), printer.writer)
        val printed = printer.printed()
        assertTrue(printed, printed.contains("TOTAL    :  Rp 155.000") && printed.contains("TXID:5012|IDPEL:1001"))
    }

    /**
     * Searches depth-first for the first EditText under a view, used to reach the admin fee input
     * inside the dialog.
     */
    private fun firstEditText(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { firstEditText(g.getChildAt(it)) } }
}

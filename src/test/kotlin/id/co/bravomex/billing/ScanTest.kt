/*
 * Tests the QR scan screen. scan opens it from the dashboard, checks that it launches the zxing
 * CaptureActivity, and feeds back a result or a cancellation. A receipt code of the form
 * TXID:...|IDPEL:... opens the transaction detail, plain text is taken as a customer ID, and a
 * cancelled scan closes the screen with a toast.
 */
package id.co.bravomex.billing

import android.app.Activity
import android.content.Intent
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import id.co.bravomex.billing.api.PaymentHistory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

class ScanTest : AppTest() {
    /**
     * Opens the scanner from the menu and hands back what the camera read (null: cancelled),
     * after the screen is recreated (rotated) if [rotated].
     */
    private fun scan(main: MainActivity, code: String?, rotated: Boolean = false): ScanQrActivity {
        click(main, R.id.menuScan)
        // The screen is built from the intent that the menu click started, so it receives the same
        // extras it would in the app.
        val screen = Robolectric.buildActivity(ScanQrActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val camera = shadowOf(screen.get()).nextStartedActivity
        assertEquals(CaptureActivity::class.java.name, camera.component?.className)
        if (rotated) {
            // After recreation no second camera intent may be started, so a rotation must not
            // relaunch the scanner; the result goes to the new instance.
            screen.recreate()
            assertNull(shadowOf(screen.get()).nextStartedActivity)
        }
        val scan = screen.get()
        // A null code is delivered as RESULT_CANCELED with no data; any other code comes back as
        // RESULT_OK with the text under the zxing result key.
        shadowOf(scan).receiveResult(camera, if (code == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
            code?.let { Intent().putExtra(Intents.Scan.RESULT, it) })
        settle()
        return scan
    }

    @Test
    fun receiptQrOpensTheTransactionWithAmountDateAndPeriod() {
        val scan = scan(signIn("kolektor1"), "TXID:5012|IDPEL:1001")
        // The receipt code resolves to payment 5012 of customer 1001; peek leaves the intent in
        // place for follow.
        val tx = shadowOf(scan).peekNextStartedActivity().getSerializableExtra("TRANSACTION_DATA") as PaymentHistory
        assertEquals("5012/1001", "${tx.id}/${tx.ip}")
        val detail = follow(scan, TransactionDetailActivity::class.java)
        assertTrue(scan.isFinishing)
        assertEquals("Rp 150.000", text(detail, R.id.tvAmount))
        val id = Locale("id", "ID")
        val at = LocalDateTime.parse(tx.tstamp, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        assertEquals(at.format(DateTimeFormatter.ofPattern("dd MMMM yyyy, HH:mm", id)), text(detail, R.id.tvDate))
        // By default the note shows the month after the payment date; for example, a payment dated
        // in March shows April of the same year.
        assertEquals(at.plusMonths(1).format(DateTimeFormatter.ofPattern("MMMM yyyy", id)), text(detail, R.id.tvNote))

        // Notes holding a refund text or naming a period of their own are shown unchanged instead
        // of the computed month.
        for (note in listOf("Refund (void) #5012 Sari Wulandari oleh kolektor1", "Pembayaran periode Mei 2027")) {
            val other = open(TransactionDetailActivity::class.java,
                Intent(detail, TransactionDetailActivity::class.java).putExtra("TRANSACTION_DATA", tx.copy(note = note)))
            assertEquals(note, text(other, R.id.tvNote))
        }
    }

    @Test
    fun plainTextOpensThatCustomerAfterARotationAndACancelledScanCloses() {
        val main = signIn("kolektor1")
        // The plain text 1002 is looked up as a customer ID, even when the result arrives after a
        // rotation.
        val byId = scan(main, "1002", rotated = true)
        assertEquals("Agus Santoso", text(follow(byId, CustomerDetailActivity::class.java), R.id.tvCustomerName))
        assertTrue(byId.isFinishing)

        val cancelled = scan(main, null)
        assertEquals("Cancelled", toast())
        assertTrue(cancelled.isFinishing)
        // A cancelled scan finishes the screen with a toast and starts nothing.
        assertNull(shadowOf(cancelled).nextStartedActivity)
    }
}

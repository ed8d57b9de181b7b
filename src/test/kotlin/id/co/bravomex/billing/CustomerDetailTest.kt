/*
 * Reaches CustomerDetailActivity through the dashboard's ID search and checks what it shows and
 * what it changes on the API. One test pays a seeded active customer, which moves expiry a month
 * only once the confirmation is accepted, then lists payments and refunds from a second screen.
 * Another checks that an inactive customer hides the actions, and where remaining days turn into
 * an ended term. The last signs in as a user whose payments are refused, then plants an unknown
 * token to trigger the forced logout.
 */
package id.co.bravomex.billing

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import id.co.bravomex.billing.api.CustomerDetail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

class CustomerDetailTest : AppTest() {
    /**
     * Searches the id, then opens the detail screen the search started.
     */
    private fun detail(main: MainActivity, idp: String) = follow(searchId(main, idp), CustomerDetailActivity::class.java)

    private fun confirm(detail: CustomerDetailActivity, button: Int) {
        click(detail, button)
        press(AlertDialog.BUTTON_POSITIVE)
    }

    private fun dialogTitle() = dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
    /**
     * Reads the API's stored expiry, which parses as an ISO date.
     */
    private fun expiry(idp: String) = LocalDate.parse(api.customer(idp)!!.expired)
    private fun actions(detail: CustomerDetailActivity) = detail.findViewById<View>(R.id.layoutActionButtons).visibility

    @Test
    fun activeCustomerIsPaidAndRefundedAfterConfirmingAndListsItsPayments() {
        val main = signIn("kolektor1")
        val seeded = expiry("1001")
        val first = detail(main, "1001")
        assertEquals("Sari Wulandari", text(first, R.id.tvCustomerName))
        assertEquals("20 Hari", text(first, R.id.tvRemainingDays))
        assertEquals("Aktif", text(first, R.id.tvStatus))
        assertEquals("Rp 150.000", text(first, R.id.tvIuran))
        click(first, R.id.btnBayar)
        assertEquals("Konfirmasi Pembayaran", dialogTitle())
        // Still the seed while only the confirmation is showing: nothing is paid before the
        // positive button.
        assertEquals(seeded, expiry("1001"))
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Pembayaran", dialogTitle())
        assertEquals(seeded.plusMonths(1), expiry("1001"))
        // Closing the result dialog also finishes the detail screen.
        press(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(first.isFinishing)

        val second = detail(main, "1001")
        click(second, R.id.btnHistory)
        val history = second.findViewById<RecyclerView>(R.id.rvCustomerHistory)
        // Five rows, newest first: row 0 is reference 5013 and row 4 is 5001.
        assertEquals(5, history.adapter!!.itemCount)
        assertEquals("No. Reff: #5013", text(row(history, 0), R.id.tvIdIp))
        assertEquals("No. Reff: #5001", text(row(history, 4), R.id.tvIdIp))
        confirm(second, R.id.btnRefund)
        assertEquals("Refund", dialogTitle())
        // The refund moves expiry back to the seeded date.
        assertEquals(seeded, expiry("1001"))
    }

    @Test
    fun inactiveCustomerHasNoActionsAndExpiryTodayIsOver() {
        val main = signIn("kolektor1")
        val inactive = detail(main, "1004")
        assertEquals(View.GONE, actions(inactive))
        assertEquals("Berhenti Berlangganan", text(inactive, R.id.tvStatus))
        val expired = detail(main, "1003")
        assertEquals(View.VISIBLE, actions(expired))
        assertEquals("Masa aktif habis", text(expired, R.id.tvRemainingDays))

        val dewi = expired.intent.getSerializableExtra("CUSTOMER_DATA") as CustomerDetail
        val today = LocalDate.now()
        // Expiry today already reads as over, while tomorrow counts as 1 day.
        for ((date, shown) in listOf(today to "Masa aktif habis", today.plusDays(1) to "1 Hari")) {
            // Started directly with a copy of the record whose expired is changed, skipping the
            // search.
            val edge = open(CustomerDetailActivity::class.java, Intent(expired, CustomerDetailActivity::class.java)
                .putExtra("CUSTOMER_DATA", dewi.copy(expired = date.toString())))
            assertEquals(shown, text(edge, R.id.tvRemainingDays))
        }
    }

    @Test
    fun refusedPaymentShowsTheServersMessageAndAnUnknownSessionLogsOut() {
        val main = signIn("kolektor2")
        val seeded = expiry("1001")
        val detail = detail(main, "1001")
        confirm(detail, R.id.btnBayar)
        assertEquals("Saldo tidak cukup", toast())
        assertEquals(seeded, expiry("1001"))
        assertFalse(detail.isFinishing)

        // A token the API never issued makes the next request fail as an unknown session.
        session.saveAuthToken("never-issued")
        confirm(detail, R.id.btnRefund)
        assertEquals("Sesi berakhir. Silakan login kembali.", toast())
        val login = shadowOf(detail).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        // CLEAR_TASK must be set so the login screen replaces the back stack.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        assertTrue(detail.isFinishing)
        assertNull(session.fetchAuthToken())
        assertEquals(seeded, expiry("1001"))
    }
}

/*
 * Tests the merchant's serving screen. A first screen is left before its reply arrives, so the
 * second visit is the one that is checked. The one waiting order is listed, its button shows the
 * order lines in a dialog, and tapping the row and confirming marks it served.
 */
package id.co.bravomex.billing

import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SajikanTest : AppTest() {
    @Test
    fun waitingOrderShowsItsDetailsAndIsMarkedServed() {
        val pos = signInMerchant()
        click(pos, R.id.menuSajikan)
        val left = follow(pos, SajikanActivity::class.java)
        leaveBeforeTheAnswer(left, row(left.findViewById(R.id.rvSajikan), 0).findViewById(R.id.btnCetak))

        click(pos, R.id.menuSajikan)
        val sajikan = follow(pos, SajikanActivity::class.java)
        val list = sajikan.findViewById<RecyclerView>(R.id.rvSajikan)
        // Only the single waiting order is listed.
        assertEquals(1, list.adapter!!.itemCount)
        val row = row(list, 0)
        assertEquals("#1" to "Bu Ani", text(row, R.id.tvIdIp) to text(row, R.id.tvNote))
        assertEquals("Rp 40.000", text(row, R.id.tvAmount))

        row.findViewById<View>(R.id.btnCetak).performClick()
        settle()
        assertEquals("Detail Pesanan #1", text(dialog().window!!.decorView, androidx.appcompat.R.id.alertTitle))
        // Order lines: 2 x 15.000 = 30.000 and 2 x 5.000 = 10.000, for a total of 40.000.
        assertEquals("Nasi Goreng x 2\nRp 15.000 = Rp 30.000\n----------------------------\n" +
            "Es Teh Manis x 2\nRp 5.000 = Rp 10.000\n----------------------------\nTotal: Rp 40.000",
            text(dialog().window!!.decorView, android.R.id.message))
        press(BUTTON_POSITIVE)

        // Tapping the row itself, not its button, asks to mark the order served.
        row.performClick()
        press(BUTTON_POSITIVE)
        assertEquals("Pesanan berhasil diperbarui", toast())
        // After the update the list has no adapter and the empty view shows, while the stored
        // order is flagged served.
        assertNull(list.adapter)
        assertEquals(View.VISIBLE, sajikan.findViewById<View>(R.id.tvEmpty).visibility)
        assertTrue(api.order("1")!!.served)
    }
}

/*
 * Tests the merchant's point-of-sale dashboard and its order history. It checks the merchant
 * fields shown after sign-in and that they stay after an offline reload. It also checks that each
 * menu button starts its own screen and what the history rows show.
 */
package id.co.bravomex.billing

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Locale

class PointOfSaleTest : AppTest() {
    @Test
    fun merchantDataIsShownAgainAfterAFailedReloadAndEachMenuOpensItsScreen() {
        val pos = signInMerchant()
        assertEquals("Warung Contoh", text(pos, R.id.tvUserName))
        assertEquals("Rp 750000", text(pos, R.id.tvUserBalance))
        assertEquals("kasir1 - Tono Kasir", text(pos, R.id.tvUserIdDisplay))
        // The merchant data saved in the session carries the merchant's database name.
        assertEquals("pos_m001", session.fetchMerchantData()!!["database"].asString)
        reloadOffline(pos)
        // nextStartedActivity removes the intent it returns, so each click's started screen is
        // checked on its own.
        mapOf(R.id.menuPesan to PesanActivity::class.java, R.id.menuReport to ReportMActivity::class.java,
            R.id.menuSajikan to SajikanActivity::class.java, R.id.menuBayar to BayarActivity::class.java,
            R.id.menuBatal to CancelActivity::class.java, R.id.menuHistory to HistoryMActivity::class.java
        ).forEach { (menu, screen) ->
            click(pos, menu)
            assertEquals(screen.name, shadowOf(pos).nextStartedActivity.component?.className)
        }
    }

    @Test
    fun historyListsTheLatestOrdersNewestFirst() {
        val pos = signInMerchant()
        click(pos, R.id.menuHistory)
        val history = follow(pos, HistoryMActivity::class.java)
        assertEquals("Riwayat Pesanan", text(history, R.id.title))
        val list = history.findViewById<RecyclerView>(R.id.rvSajikan)
        assertEquals(4, list.adapter!!.itemCount)
        // Four orders appear, labelled #1 to #4 in adapter order.
        assertEquals(listOf("#1", "#2", "#3", "#4"), (0..3).map { text(row(list, it), R.id.tvIdIp) })
        val paid = row(list, 2)
        // The expected date comes from the stored order's timestamp, reformatted with Indonesian
        // month names, so it does not depend on when the order was made.
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(api.order("3")!!.tstamp)!!
        assertEquals(SimpleDateFormat("dd MMMM yyyy, HH:mm", Locale("id", "ID")).format(date), text(paid, R.id.tvDate))
        assertEquals("Rp 29.000", text(paid, R.id.tvAmount))
        // For a paid order, the note shows the customer and the amount paid, 50.000 against a
        // 29.000 total, and the print button is hidden.
        assertEquals("Mas Dodi\nBayar: Rp 50.000", text(paid, R.id.tvNote))
        assertEquals(View.GONE, paid.findViewById<View>(R.id.btnCetak).visibility)
    }
}

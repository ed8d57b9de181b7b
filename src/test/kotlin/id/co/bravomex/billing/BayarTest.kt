/*
 * Opens each screen from the POS menu of a freshly signed-in merchant, works through the dialog
 * that a row tap opens, and checks the result in three places: the toast, the ids still listed in
 * rvSajikan, and the order as the API records it. Seeded orders #1 and #2 begin with status "1"; a
 * payment sets "2" and a void sets "3", and both remove the row.
 */
package id.co.bravomex.billing

import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Steps 2 and 3 of an order: payment (BayarActivity) and void (CancelActivity). */
class BayarTest : AppTest() {
    private fun <T : Activity> openFromPos(menu: Int, type: Class<T>): T {
        val pos = signInMerchant()
        click(pos, menu)
        return follow(pos, type)
    }

    /**
     * Binds every row through row and reads its id label; with no adapter the result is an empty
     * list.
     */
    private fun ids(activity: Activity) = activity.findViewById<RecyclerView>(R.id.rvSajikan).let { list ->
        (0 until (list.adapter?.itemCount ?: 0)).map { text(row(list, it), R.id.tvIdIp) }
    }

    private fun tapRow(activity: Activity, position: Int) {
        row(activity.findViewById(R.id.rvSajikan), position).performClick()
        settle()
    }

    /**
     * Looks the view up in the latest dialog; the !! fails the test if the dialog lacks it.
     */
    private fun <V : View> inDialog(id: Int): V = dialog().findViewById(id)!!

    @Test
    fun unpaidOrdersArePaidByCashOfAtLeastTheBillOrByQris() {
        val bayar = openFromPos(R.id.menuBayar, BayarActivity::class.java)
        assertEquals(listOf("#1", "#2"), ids(bayar))
        tapRow(bayar, 0)
        assertTrue(inDialog<TextView>(R.id.tvOrderDetails).text.endsWith("Total Tagihan: Rp 40.000"))
        // 39999 is one below the 40000 bill, so the dialog must stay open and order 1 keep status
        // "1".
        inDialog<EditText>(R.id.etJumlahBayar).setText("39999")
        press(BUTTON_POSITIVE)
        assertEquals("Jumlah bayar harus lebih besar atau sama dengan total tagihan", toast())
        assertTrue(dialog().isShowing)
        assertEquals("1", api.order("1")!!.status)
        inDialog<EditText>(R.id.etJumlahBayar).setText("40000")
        press(BUTTON_POSITIVE)
        assertEquals("Pembayaran berhasil diproses", toast())
        assertEquals(listOf("#2"), ids(bayar))
        assertEquals(Triple("2", "Cash", 40000L), api.order("1")!!.let { Triple(it.status, it.pembayaran, it.bayar) })

        tapRow(bayar, 0)
        inDialog<RadioButton>(R.id.rbQRIS).isChecked = true
        assertEquals(View.GONE, inDialog<View>(R.id.llCashInput).visibility)
        // With QRIS chosen the typed 0 is ignored, and order 2 records 26000 as paid.
        inDialog<EditText>(R.id.etJumlahBayar).setText("0")
        press(BUTTON_POSITIVE)
        assertEquals(emptyList<String>(), ids(bayar))
        assertEquals(Triple("2", "QRIS", 26000L), api.order("2")!!.let { Triple(it.status, it.pembayaran, it.bayar) })
    }

    @Test
    fun unpaidOrderIsCancelledOnlyWithAReason() {
        val cancel = openFromPos(R.id.menuBatal, CancelActivity::class.java)
        assertEquals(listOf("#1", "#2"), ids(cancel))
        tapRow(cancel, 0)
        // A blank reason is refused and order 1 stays unpaid.
        press(BUTTON_POSITIVE)
        assertEquals("Alasan harus diisi", toast())
        assertEquals("1", api.order("1")!!.status)
        tapRow(cancel, 0)
        inDialog<EditText>(R.id.etCancelReason).setText("Pelanggan pergi")
        press(BUTTON_POSITIVE)
        assertEquals("Pesanan berhasil dibatalkan", toast())
        assertEquals(listOf("#2"), ids(cancel))
        assertEquals("3" to "Pelanggan pergi", api.order("1")!!.let { it.status to it.note })
    }
}

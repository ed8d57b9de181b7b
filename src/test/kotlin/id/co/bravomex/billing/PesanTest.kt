/*
 * Tests the merchant's order-taking screen. The menu list interleaves category headers with items
 * and is filtered by the search box, and the plus and minus buttons set each quantity, the item
 * count and the total. Sending an order passes through a confirmation dialog and then a receipt
 * preview, after which the saved order is read back from api. Printing the receipt needs Bluetooth
 * permission and a paired printer.
 */
package id.co.bravomex.billing

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PesanTest : AppTest() {
    /**
     * Set by openPesan; each test must call it before using menu or the other helpers.
     */
    private lateinit var pesan: PesanActivity
    private val menu get() = pesan.findViewById<RecyclerView>(R.id.rvMenu)

    private fun openPesan() {
        val pos = signInMerchant()
        click(pos, R.id.menuPesan)
        pesan = follow(pos, PesanActivity::class.java)
    }

    /**
     * Category rows have tvCategoryName and item rows have tvMenuName. The Elvis falls back to the
     * item name when the header view is absent, giving one flat list of labels.
     */
    private fun names() = (0 until menu.adapter!!.itemCount).map { row(menu, it) }
        .map { it.findViewById<TextView>(R.id.tvCategoryName)?.text ?: text(it, R.id.tvMenuName) }.map { "$it" }

    /**
     * Positions count header rows too: with the full menu, 1 is Nasi Goreng, 2 is Mie Ayam and 5
     * is Es Teh Manis.
     */
    private fun tap(position: Int, button: Int) = row(menu, position).findViewById<View>(button).performClick()

    private fun dialogText(id: Int) = text(dialog().window!!.decorView, id)

    @Test
    fun menuIsGroupedSearchedAndTheOrderSent() {
        openPesan()
        assertEquals(listOf("Makanan", "Nasi Goreng", "Mie Ayam", "Ayam Bakar", "Minuman", "Es Teh Manis",
            "Kopi Hitam", "Cemilan", "Pisang Goreng"), names())
        val search = pesan.findViewById<EditText>(R.id.etSearchMenu)
        search.setText("kopi")
        // The lowercase query matches Kopi Hitam, and the matching item keeps its category header.
        assertEquals(listOf("Minuman", "Kopi Hitam"), names())
        search.setText("zzz")
        // When nothing matches, the empty view shows and the list is hidden; clearing the query
        // brings back all 9 rows.
        assertEquals(View.VISIBLE, pesan.findViewById<View>(R.id.tvEmpty).visibility)
        assertEquals(View.GONE, menu.visibility)
        search.setText("")
        assertEquals(9, menu.adapter!!.itemCount)

        pesan.findViewById<EditText>(R.id.etCustomerName).setText("Pak Joko")
        repeat(2) { tap(1, R.id.btnPlus) }
        tap(5, R.id.btnPlus)
        click(pesan, R.id.btnOrder)
        assertEquals("Konfirmasi Pesanan", dialogText(androidx.appcompat.R.id.alertTitle))
        // Worked totals: 2 x 15.000 = 30.000 plus 1 x 5.000 = 5.000 gives 35.000.
        assertEquals("Pelanggan: Pak Joko\n--------------------------------\nNasi Goreng\n2 x Rp 15.000 = Rp 30.000\n" +
            "Es Teh Manis\n1 x Rp 5.000 = Rp 5.000\n--------------------------------\nTOTAL: Rp 35.000\n", dialogText(R.id.tvPreviewText))
        press(BUTTON_POSITIVE)

        assertEquals("Pratinjau Struk", dialogText(androidx.appcompat.R.id.alertTitle))
        val preview = dialogText(R.id.tvPreviewText)
        // Accepting the confirmation saves the order as number 5 and opens the receipt preview;
        // the count of 3 items is the sum of the quantities.
        listOf("No. Reff : #5\n", "Pelanggan: Pak Joko\n", "  2 x Nasi Goreng\n", "  1 x Es Teh Manis\n", "3 ITEM\n")
            .forEach { assertTrue(preview, preview.contains(it)) }
        val order = api.order("5")!!
        assertEquals(listOf("Nasi Goreng" to 2L, "Es Teh Manis" to 1L), order.lines.map { it.menu to it.qty })
        // The stored order keeps the customer name, status "1" and a total of 35000.
        assertEquals("Pak Joko" to "1", order.customer to order.status)
        assertEquals(35000, order.total())
        // The negative button on the preview closes the screen without printing.
        press(BUTTON_NEGATIVE)
        assertTrue(pesan.isFinishing)
    }

    @Test
    fun receiptGoesToThePrinterOffTheMainThreadOnceBluetoothIsGranted() {
        openPesan()
        pesan.findViewById<EditText>(R.id.etCustomerName).setText("Pak Joko")
        tap(1, R.id.btnPlus)
        click(pesan, R.id.btnOrder)
        press(BUTTON_POSITIVE)
        val printer = pairPrinter()
        // Printing without permission requests it with code 1002. The result is fed back by hand
        // after grantBluetooth so that the printer chooser appears.
        press(BUTTON_POSITIVE)
        val request = shadowOf(pesan).lastRequestedPermission
        assertEquals(1002, request.requestCode)
        grantBluetooth()
        pesan.onRequestPermissionsResult(1002, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        dialog().listView.performItemClick(null, 0, 0)
        // Picking the printer finishes the screen, and the receipt is written on another thread.
        await { pesan.isFinishing }
        assertEquals("Mencetak...", toast())
        assertNotSame(Thread.currentThread(), printer.writer)
        assertTrue(printer.printed().contains("Pelanggan: Pak Joko"))
    }

    @Test
    fun quantitiesSetTheTotalsAndAnOrderNeedsANameAndAnItem() {
        openPesan()
        click(pesan, R.id.btnOrder)
        assertEquals("Masukkan nama pemesan", toast())
        repeat(2) { tap(1, R.id.btnPlus) }
        tap(5, R.id.btnPlus)
        assertEquals("3 item", text(pesan, R.id.tvTotalItem))
        assertEquals("Rp 35.000", text(pesan, R.id.tvTotalHarga))
        // Minus on a zero quantity (Mie Ayam at position 2) keeps it at 0. Minus on Nasi Goreng
        // lowers it to 1, giving 2 items and 15.000 + 5.000 = 20.000.
        tap(2, R.id.btnMinus)
        tap(1, R.id.btnMinus)
        assertEquals("0" to "1", text(row(menu, 2), R.id.tvQty) to text(row(menu, 1), R.id.tvQty))
        assertEquals("2 item", text(pesan, R.id.tvTotalItem))
        assertEquals("Rp 20.000", text(pesan, R.id.tvTotalHarga))
        tap(1, R.id.btnMinus)
        tap(5, R.id.btnMinus)
        assertEquals("0 item", text(pesan, R.id.tvTotalItem))
        pesan.findViewById<EditText>(R.id.etCustomerName).setText("Pak Joko")
        click(pesan, R.id.btnOrder)
        // Once a name is given, the empty order is the next reason for refusal.
        assertEquals("Pilih minimal satu menu", toast())
    }
}

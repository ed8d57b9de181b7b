/*
 * Tests customer search by ID and by name or phone. The search helpers fill the fields and press
 * search. One match opens CustomerDetailActivity directly, while several matches open
 * SearchResultActivity, which shows the remaining active days for each customer.
 */
package id.co.bravomex.billing

import android.content.Intent
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import id.co.bravomex.billing.api.CustomerDetail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

class SearchTest : AppTest() {
    /**
     * Fills both fields and clicks search on the same screen, then returns it so that a later
     * search can reuse it.
     */
    private fun searchName(search: SearchNameActivity, name: String, phone: String): SearchNameActivity {
        search.findViewById<EditText>(R.id.etSearchName).setText(name)
        search.findViewById<EditText>(R.id.etSearchPhone).setText(phone)
        click(search, R.id.btnSearch)
        return search
    }

    private fun nameSearch(): SearchNameActivity {
        val main = signIn("kolektor1")
        click(main, R.id.menuSearchName)
        return follow(main, SearchNameActivity::class.java)
    }

    @Test
    fun searchByIdOpensThatCustomersDetail() {
        val search = searchId(signIn("kolektor1"), "1003")
        // peek leaves the intent in place, so follow can still open the detail screen.
        val customer = shadowOf(search).peekNextStartedActivity().getSerializableExtra("CUSTOMER_DATA") as CustomerDetail
        assertEquals("1003", customer.idp)
        assertEquals("Dewi Sari Putri", text(follow(search, CustomerDetailActivity::class.java), R.id.tvCustomerName))
    }

    @Test
    fun searchByIdRefusesAnEmptyFieldAndReportsAnUnknownId() {
        val main = signIn("kolektor1")
        // An ID made only of spaces is refused like an empty one, and an unknown ID gets its own
        // toast. Neither search starts a screen.
        val blank = searchId(main, "  ")
        assertEquals("Silakan masukkan ID Pelanggan", toast())
        val unknown = searchId(main, "9999")
        assertEquals("ID pelanggan tidak ditemukan", toast())
        assertNull(shadowOf(blank).nextStartedActivity)
        assertNull(shadowOf(unknown).nextStartedActivity)
    }

    @Test
    fun severalMatchesAreListedWithRemainingDaysAndATapOpensTheDetail() {
        val search = searchName(nameSearch(), "sari", "")
        // "sari" matches two customers by name, so the results screen opens instead of a detail.
        val started = shadowOf(search).peekNextStartedActivity()
        val list = follow(search, SearchResultActivity::class.java)
        val rows = list.findViewById<RecyclerView>(R.id.rvSearchResult)
        assertEquals(2, rows.adapter!!.itemCount)
        assertEquals("Sari Wulandari", text(row(rows, 0), R.id.tvName))
        assertEquals("Sisa: 20 Hari", text(row(rows, 0), R.id.tvRemainingDays))
        assertEquals("Dewi Sari Putri", text(row(rows, 1), R.id.tvName))
        // Remaining days: a customer 20 days from expiry shows "Sisa: 20 Hari", and one already
        // past expiry shows the expired text.
        assertEquals("Masa aktif habis", text(row(rows, 1), R.id.tvRemainingDays))
        row(rows, 0).performClick()
        assertEquals("Sari Wulandari", text(follow(list, CustomerDetailActivity::class.java), R.id.tvCustomerName))

        @Suppress("UNCHECKED_CAST")
        val sari = (started.getSerializableExtra("SEARCH_RESULTS") as ArrayList<CustomerDetail>)[0]
        val today = LocalDate.now()
        // Edge cases for the day count: expiring today counts as expired, and expiring tomorrow
        // shows 1 day.
        val edge = open(SearchResultActivity::class.java, Intent(list, SearchResultActivity::class.java).putExtra("SEARCH_RESULTS",
            arrayListOf(sari.copy(expired = today.toString()), sari.copy(expired = today.plusDays(1).toString()))))
        val edgeRows = edge.findViewById<RecyclerView>(R.id.rvSearchResult)
        assertEquals("Masa aktif habis", text(row(edgeRows, 0), R.id.tvRemainingDays))
        assertEquals("Sisa: 1 Hari", text(row(edgeRows, 1), R.id.tvRemainingDays))
    }

    @Test
    fun phoneAloneFindsTheOneMatchAndBothFieldsEmptyAreRefused() {
        // A phone field holding a single space counts as empty, so the search is refused and
        // nothing starts.
        val search = searchName(nameSearch(), "", " ")
        assertEquals("Silakan masukkan nama atau nomor telepon", toast())
        assertNull(shadowOf(search).nextStartedActivity)
        // A phone number alone finds exactly one customer, whose detail opens directly.
        searchName(search, "", "081200001005")
        assertEquals("Rina Marlina", text(follow(search, CustomerDetailActivity::class.java), R.id.tvCustomerName))
    }
}

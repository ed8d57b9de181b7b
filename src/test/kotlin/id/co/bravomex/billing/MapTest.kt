/*
 * Exercises the map screen reached from the collector's dashboard menu. The map is centred on
 * given coordinates, and the nearby button turns the customers found around that centre into
 * osmdroid markers. Each marker's info bubble leads to the customer detail, and the search button
 * leads to a result list. The device-location button is checked with and without a last known GPS
 * fix.
 */
package id.co.bravomex.billing

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import id.co.bravomex.billing.api.CustomerDetail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class MapTest : AppTest() {
    /**
     * Signs in as the collector, taps the location search menu and returns the MapActivity that
     * the tap started.
     */
    private fun openMap(): MapActivity {
        val main = signIn("kolektor1")
        click(main, R.id.menuSearchLocation)
        return follow(main, MapActivity::class.java)
    }

    /**
     * Sets the map centre first so that the nearby query uses that point. Only the Marker overlays
     * are returned, and a later call is expected to replace them rather than add to them.
     */
    private fun nearby(map: MapActivity, lat: Double, lng: Double): List<Marker> {
        map.map.controller.setCenter(GeoPoint(lat, lng))
        click(map, R.id.btnViewNearby)
        return map.map.overlays.filterIsInstance<Marker>()
    }

    @Test
    fun nearbyCustomersShowAsMarkersOpenTheirDetailAndTheMapCentresOnTheDevice() {
        val map = openMap()
        val markers = nearby(map, -6.2000, 106.8166)
        assertEquals(listOf("Sari Wulandari", "Agus Santoso", "Dewi Sari Putri", "Hendra Gunawan"), markers.map { it.title })
        // Each marker's icon follows the customer's state, checked through the drawable resource
        // the icon was created from; the last two customers share an icon.
        assertEquals(listOf(R.drawable.marker_aman, R.drawable.marker_bayar, R.drawable.marker_isolir, R.drawable.marker_isolir),
            markers.map { shadowOf(it.icon).createdFromResId })

        markers[0].showInfoWindow()
        val bubble = markers[0].infoWindow.view
        assertEquals("Sari Wulandari", text(bubble, R.id.bubble_title))
        val description = text(bubble, R.id.bubble_description)
        assertTrue(description, description.contains("Paket: 10 Mbps") && description.contains("Iuran: Rp 150.000"))
        // The detail button sits inside the bubble view; settle lets the click's work finish
        // before the started activity is read.
        bubble.findViewById<View>(R.id.bubble_btn_detail).performClick()
        settle()
        val detail = shadowOf(map).nextStartedActivity
        assertEquals(CustomerDetailActivity::class.java.name, detail.component?.className)
        assertEquals("1001", (detail.getSerializableExtra("CUSTOMER_DATA") as CustomerDetail).idp)

        // The search button passes the same four customers, in marker order, to
        // SearchResultActivity as a serializable list.
        click(map, R.id.btnSearchNearby)
        val results = follow(map, SearchResultActivity::class.java).intent.getSerializableExtra("SEARCH_RESULTS") as List<*>
        assertEquals(listOf("1001", "1002", "1003", "1004"), results.map { (it as CustomerDetail).idp })

        // The location button only centres the map after fine-location permission is granted and a
        // last-known GPS fix is set on the shadow LocationManager. The new centre is compared
        // within 1e-4 degrees.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = -6.3; longitude = 106.9; accuracy = 5f }
        shadowOf(map.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here)
        click(map, R.id.fabMyLocation)
        assertEquals(-6.3, map.map.mapCenter.latitude, 1e-4)
        assertEquals(106.9, map.map.mapCenter.longitude, 1e-4)
    }

    @Test
    fun markersAreReplacedAndAnEmptyAreaOrUnknownLocationIsReported() {
        val map = openMap()
        nearby(map, -6.2000, 106.8166)
        // The first call's markers must be cleared: a second call at the same point still yields
        // 4, not 8.
        assertEquals(4, nearby(map, -6.2000, 106.8166).size)
        assertEquals(1, nearby(map, -6.9175, 107.6191).size)
        // An area with no customers gives no markers and the empty-area toast.
        assertEquals(0, nearby(map, -7.8, 110.4).size)
        assertEquals("Tidak ada pelanggan di sekitar lokasi ini", toast())
        // No permission or last-known fix is set in this test, so the location button reports that
        // the location was not found.
        click(map, R.id.fabMyLocation)
        assertEquals("Lokasi tidak ditemukan", toast())
    }
}

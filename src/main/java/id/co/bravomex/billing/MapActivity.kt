/*
 * Shows an OpenStreetMap view through osmdroid where the user can centre on the device, plot
 * nearby customers and open a customer's detail screen. onCreate configures osmdroid, wires the
 * three buttons and checks location permission, whose grant leads to showMyLocation and its single
 * reusable "you" marker. The nearby-view request feeds showCustomerMarkers, which swaps the set
 * held in customerMarkers, while the nearby search jumps straight to CustomerDetailActivity or
 * SearchResultActivity. Every customer marker carries its ViewNearbyResponse as relatedObject and
 * shares one CustomerInfoWindow, whose detail button passes the idp to openCustomerDetail.
 */
package id.co.bravomex.billing

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import id.co.bravomex.billing.api.CustomerDetail
import id.co.bravomex.billing.api.RetrofitClient
import id.co.bravomex.billing.api.ViewNearbyResponse
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.infowindow.InfoWindow
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.NumberFormat
import java.util.ArrayList
import java.util.Locale

/**
 * Searches customers by location: the requests send the map centre, so the user pans the map to
 * the area first.
 */
class MapActivity : AppCompatActivity() {

    /**
     * Set in onCreate before anything else touches it; the lifecycle overrides and every marker
     * method use it.
     */
    lateinit var map: MapView
    private lateinit var infoWindow: CustomerInfoWindow
    /**
     * Null until the first successful fix; after that the same marker is moved instead of another
     * being added.
     */
    private var myLocationMarker: Marker? = null
    /**
     * Exactly the overlays added by the last showCustomerMarkers, kept apart so they can be
     * removed without touching the "you" marker.
     */
    private val customerMarkers = mutableListOf<Marker>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // osmdroid reads its settings and user agent before the MapView is inflated.
        @Suppress("DEPRECATION")
        Configuration.getInstance().load(this, PreferenceManager.getDefaultSharedPreferences(this))
        // The tile server sees the package name as the user agent.
        Configuration.getInstance().userAgentValue = packageName
        setContentView(R.layout.activity_map)

        map = findViewById(R.id.map)
        // MAPNIK is osmdroid's standard OpenStreetMap tile source.
        map.setTileSource(TileSourceFactory.MAPNIK)
        map.setMultiTouchControls(true)
        // Zoom stays at 15 afterwards, because showMyLocation only recentres the map.
        map.controller.setZoom(15.0)
        map.controller.setCenter(GeoPoint(-6.2088, 106.8456)) // Jakarta sampai lokasi diketahui
        // One bubble serves every customer marker; opening it on another marker moves it there.
        infoWindow = CustomerInfoWindow(map)

        // When no fix is known the toast is the only effect; the map and any "you" marker stay as
        // they were.
        findViewById<View>(R.id.fabMyLocation).setOnClickListener {
            if (!showMyLocation()) {
                Toast.makeText(this, "Lokasi tidak ditemukan", Toast.LENGTH_SHORT).show()
            }
        }
        findViewById<View>(R.id.btnViewNearby).setOnClickListener { viewNearby(it) }
        findViewById<View>(R.id.btnSearchNearby).setOnClickListener { searchNearby(it) }

        // Runs last, since an already granted permission leads straight to showMyLocation, which
        // needs map ready.
        checkLocationPermission()
    }

    override fun onResume() {
        super.onResume()
        // osmdroid's MapView expects the activity's resume and pause to be forwarded to it.
        map.onResume()
    }

    override fun onPause() {
        super.onPause()
        map.onPause()
    }

    private fun checkLocationPermission() {
        // Only the permissions not yet granted are requested.
        val missing = LOCATION_PERMISSIONS.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        // Request code 1003 is matched in onRequestPermissionsResult.
        if (missing.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toTypedArray(), 1003)
        } else {
            // With both granted the map centres at once; a false result here shows no toast,
            // unlike the button.
            showMyLocation()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1003) {
            // Coarse location alone is enough for a last known position.
            if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
                Toast.makeText(this, "Izin lokasi diberikan", Toast.LENGTH_SHORT).show()
                // Even after a grant this can find no fix and return false, which passes silently.
                showMyLocation()
            } else {
                Toast.makeText(this, "Izin lokasi diperlukan untuk menampilkan posisi Anda", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The most accurate last known fix over all providers, or null without permission or fix.
     */
    private fun lastKnownLocation(): Location? {
        // Either permission being granted is enough to go on; with neither, no provider is asked.
        if (LOCATION_PERMISSIONS.none {
                ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
            }) return null
        // Fixes are compared by accuracy radius in metres and the smallest wins, so a 5 m fix
        // beats a 30 m one.
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // A provider the granted permission does not cover throws; it is skipped.
        return lm.allProviders
            .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .minByOrNull { it.accuracy }
    }

    /**
     * Centres the map on the device and moves the "you" marker there; false when no location is
     * known.
     */
    private fun showMyLocation(): Boolean {
        // Returns before any marker work, so without a fix nothing on the map changes.
        val location = lastKnownLocation() ?: return false
        val point = GeoPoint(location.latitude, location.longitude)
        // The first call builds the marker and adds it to the overlays; later calls reuse it from
        // myLocationMarker.
        val marker = myLocationMarker ?: Marker(map).also {
            it.icon = ContextCompat.getDrawable(this, R.drawable.marker)
            // The icon's bottom centre, rather than its middle, sits on the position.
            it.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            it.title = "Lokasi Anda"
            map.overlays.add(it)
            myLocationMarker = it
        }
        marker.position = point
        map.controller.setCenter(point)
        // Forces a redraw so the moved marker appears straight away.
        map.invalidate()
        return true
    }

    private fun viewNearby(btn: View) {
        // mapCenter is read when the button is tapped; panning while the request runs does not
        // change it.
        val center = map.mapCenter
        // Disabled so a second tap can't start an overlapping request; both callbacks enable it
        // again.
        btn.isEnabled = false
        // Coordinates go out as decimal strings, e.g. -6.2088 becomes "-6.2088".
        RetrofitClient.instance.viewNearby(center.latitude.toString(), center.longitude.toString())
            .enqueue(object : Callback<List<ViewNearbyResponse>> {
                override fun onResponse(
                    call: Call<List<ViewNearbyResponse>>,
                    response: Response<List<ViewNearbyResponse>>
                ) {
                    btn.isEnabled = true
                    if (response.isSuccessful) {
                        // A null body counts as no results, so the old markers are still cleared
                        // before the toast.
                        val results = response.body() ?: emptyList()
                        showCustomerMarkers(results)
                        if (results.isEmpty()) {
                            Toast.makeText(this@MapActivity, "Tidak ada pelanggan di sekitar lokasi ini", Toast.LENGTH_LONG).show()
                        }
                    } else {
                        // A failed reply leaves the previous markers in place.
                        Toast.makeText(this@MapActivity, "Gagal mengambil data", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onFailure(call: Call<List<ViewNearbyResponse>>, t: Throwable) {
                    btn.isEnabled = true
                    Toast.makeText(this@MapActivity, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Replaces the previous customer markers; the "you" marker stays. Rows without a parsable
     * lat/lng are skipped.
     */
    private fun showCustomerMarkers(list: List<ViewNearbyResponse>) {
        // Closed first, as the shared bubble may be open on a marker that is about to be removed.
        InfoWindow.closeAllInfoWindowsOn(map)
        // removeAll drops only the customer markers; the "you" marker and other overlays stay.
        map.overlays.removeAll(customerMarkers)
        customerMarkers.clear()

        val formatter = NumberFormat.getInstance(Locale("id", "ID"))
        for (item in list) {
            // continue skips the row, so a marker appears only when both lat and lng parse.
            val lat = item.lat?.toDoubleOrNull() ?: continue
            val lng = item.lng?.toDoubleOrNull() ?: continue
            // sisa is the days left; 0 or less has expired, as CustomerDetailActivity counts it.
            val sisa = item.sisa?.toIntOrNull() ?: 0
            // Checked in order: sisa 0 or below gives marker_isolir, 1 to 7 gives marker_bayar, 8
            // and up gives marker_aman; an unparsable sisa counts as 0 and so gets marker_isolir.
            val icon = when {
                sisa <= 0 -> R.drawable.marker_isolir
                sisa <= 7 -> R.drawable.marker_bayar
                else -> R.drawable.marker_aman
            }
            // iuran is in thousands of rupiah, as on the other screens.
            val iuran = (item.iuran?.toLongOrNull() ?: 0L) * 1000

            val marker = Marker(map)
            marker.position = GeoPoint(lat, lng)
            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            marker.icon = ContextCompat.getDrawable(this, icon)
            marker.title = item.nama ?: "-"
            // Iuran "150" shows as "Rp 150.000"; Sisa shows the raw text, so an unparsable value
            // still appears here though the icon treated it as 0.
            marker.snippet = "Paket: ${item.profile ?: "-"}\n" +
                "Iuran: Rp ${formatter.format(iuran)}\n" +
                "Expired: ${item.expired ?: "-"}\n" +
                "Sisa: ${item.sisa ?: "-"} Hari"
            // The bubble reads this back to find the customer's idp.
            marker.relatedObject = item
            marker.setInfoWindow(infoWindow)
            // Collected first and added to the overlays in one addAll below.
            customerMarkers.add(marker)
        }
        map.overlays.addAll(customerMarkers)
        map.invalidate()
    }

    private fun searchNearby(btn: View) {
        val center = map.mapCenter
        btn.isEnabled = false
        // Same centre, button and callback pattern as viewNearby, but the answer is full
        // CustomerDetail rows.
        RetrofitClient.instance.searchByLocation(center.latitude.toString(), center.longitude.toString())
            .enqueue(object : Callback<List<CustomerDetail>> {
                override fun onResponse(call: Call<List<CustomerDetail>>, response: Response<List<CustomerDetail>>) {
                    btn.isEnabled = true
                    if (response.isSuccessful) {
                        val results = response.body()
                        // Null and empty bodies both end in the not-found toast.
                        if (!results.isNullOrEmpty()) {
                            // One match opens its detail; several open the result list.
                            if (results.size == 1) {
                                val intent = Intent(this@MapActivity, CustomerDetailActivity::class.java)
                                // CustomerDetailActivity reads the record from the CUSTOMER_DATA
                                // extra.
                                intent.putExtra("CUSTOMER_DATA", results[0])
                                startActivity(intent)
                            } else {
                                val intent = Intent(this@MapActivity, SearchResultActivity::class.java)
                                // Wrapped in an ArrayList because Intent.putExtra needs a
                                // Serializable, which the List type does not promise.
                                intent.putExtra("SEARCH_RESULTS", ArrayList(results))
                                startActivity(intent)
                            }
                        } else {
                            Toast.makeText(this@MapActivity, "Data tidak ditemukan", Toast.LENGTH_LONG).show()
                        }
                    } else {
                        Toast.makeText(this@MapActivity, "Gagal melakukan pencarian", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onFailure(call: Call<List<CustomerDetail>>, t: Throwable) {
                    btn.isEnabled = true
                    Toast.makeText(this@MapActivity, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Looks the customer up by id and opens the first match, as SearchIdActivity does.
     */
    private fun openCustomerDetail(idp: String) {
        RetrofitClient.instance.searchById(idp).enqueue(object : Callback<List<CustomerDetail>> {
            override fun onResponse(call: Call<List<CustomerDetail>>, response: Response<List<CustomerDetail>>) {
                if (response.isSuccessful) {
                    val results = response.body()
                    // Only results[0] is opened, even when the id matches several rows.
                    if (!results.isNullOrEmpty()) {
                        val intent = Intent(this@MapActivity, CustomerDetailActivity::class.java)
                        intent.putExtra("CUSTOMER_DATA", results[0])
                        startActivity(intent)
                    } else {
                        Toast.makeText(this@MapActivity, "ID pelanggan tidak ditemukan", Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(this@MapActivity, "Gagal melakukan pencarian", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<List<CustomerDetail>>, t: Throwable) {
                Toast.makeText(this@MapActivity, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * The customer bubble. It fills the views itself rather than through BasicInfoWindow.onOpen,
     * which also expects a sub-description view that custom_info_window does not have.
     */
    inner class CustomerInfoWindow(mapView: MapView) : MarkerInfoWindow(R.layout.custom_info_window, mapView) {
        /**
         * Anything but a Marker is ignored, and the views keep what they showed before.
         */
        override fun onOpen(item: Any?) {
            val marker = item as? Marker ?: return
            view.findViewById<TextView>(R.id.bubble_title).text = marker.title
            view.findViewById<TextView>(R.id.bubble_description).text = marker.snippet
            // The listener is replaced on every open, so the button always targets the marker now
            // showing; a marker without a ViewNearbyResponse or without idp makes the tap do
            // nothing.
            view.findViewById<View>(R.id.bubble_btn_detail).setOnClickListener {
                (marker.relatedObject as? ViewNearbyResponse)?.idp?.let { openCustomerDetail(it) }
            }
        }
    }

    companion object {
        /**
         * Shared by the permission request and by lastKnownLocation's check, so both look at the
         * same pair.
         */
        private val LOCATION_PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
    }
}

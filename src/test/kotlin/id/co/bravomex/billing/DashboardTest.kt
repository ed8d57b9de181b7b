/*
 * Drives the dashboard through sign-in, logout and reload, and checks both the visible views and
 * what the session store keeps afterwards. Each test gets its screen from signIn, clicks views on
 * it, and reads the next started activity from its shadow. Logout is checked before and after the
 * dialog is confirmed, so the token must still be there until the positive button is pressed.
 */
package id.co.bravomex.billing

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DashboardTest : AppTest() {
    @Test
    fun showsTheUserWithPosOnlyForAMerchantAndLogoutAsksFirstThenClearsTheSession() {
        val cashier = signIn("kasir1")
        // The POS menu is VISIBLE for the merchant cashier account here and GONE for the collector
        // account below.
        assertEquals(View.VISIBLE, cashier.findViewById<View>(R.id.menuPOS).visibility)
        click(cashier, R.id.ivLogout)
        assertEquals("Apakah Anda yakin ingin keluar?", dialog().findViewById<TextView>(android.R.id.message)!!.text)
        // The token is still present while the dialog is open, so only the positive button may
        // clear the session.
        assertNotNull(session.fetchAuthToken())
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(LoginActivity::class.java.name, shadowOf(cashier).nextStartedActivity.component?.className)
        assertNull(session.fetchAuthToken())
        assertNull(session.fetchMerchant())
        assertNull(session.fetchUserData())
        // The admin fee is still 500 after logout, while token, merchant and user data are all
        // null, so logout leaves this value in place.
        assertEquals(500, session.fetchAdminFee())

        val collector = signIn("kolektor1")
        assertEquals("Budi Kolektor", text(collector, R.id.tvUserName))
        assertEquals("Rp 5000000", text(collector, R.id.tvUserBalance))
        assertEquals("kolektor1", text(collector, R.id.tvUserIdDisplay))
        assertEquals(View.GONE, collector.findViewById<View>(R.id.menuPOS).visibility)
    }

    @Test
    fun reloadOfflineShowsTheUserAgainAndASessionTheServerNoLongerKnowsGoesBackToLogin() {
        val main = signIn("kolektor1")
        reloadOffline(main)
        // Reloading offline keeps the user's name on screen.
        assertEquals("Budi Kolektor", text(main, R.id.tvUserName))

        // After restartStandIn the stored token is no longer accepted, so the request made on the
        // title click gets the expired-session answer: the session toast, LoginActivity started,
        // the dashboard finishing, and token and user data cleared.
        restartStandIn()
        click(main, R.id.tvDashboardTitle)
        assertEquals("Session expired. Please login again.", toast())
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertTrue(main.isFinishing)
        assertNull(session.fetchAuthToken())
        assertNull(session.fetchUserData())
    }
}

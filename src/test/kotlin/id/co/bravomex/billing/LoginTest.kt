/*
 * Covers the login screen: a successful OTP sign-in, the toasts for empty and wrong input, and
 * skipping the screen entirely when a token is already stored.
 */
package id.co.bravomex.billing

import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTest() {
    @Test
    fun otpSignInSavesTheSessionAndOpensTheDashboard() {
        val main = signIn("kolektor1")
        assertEquals("kolektor1", text(main, R.id.tvUserIdDisplay))
        // The collector account gets an admin fee of 2500 and no merchant record.
        assertEquals(2500, session.fetchAdminFee())
        assertNull(session.fetchMerchant())
    }

    @Test
    fun emptyUserIdAndEmptyOtpAreRefused() {
        val login = open(LoginActivity::class.java)
        click(login, R.id.btnRequestOtp)
        assertEquals("Please enter User ID", toast())
        assertEquals(View.GONE, login.findViewById<View>(R.id.layoutOtp).visibility)
        login.findViewById<EditText>(R.id.etUserId).setText("kolektor1")
        // The OTP is requested with a filled user ID before the submit checks. The empty code is
        // refused first, then the wrong code 00000, and neither attempt starts an activity or
        // saves a token.
        click(login, R.id.btnRequestOtp)
        click(login, R.id.btnSubmitOtp)
        assertEquals("Please enter OTP code", toast())
        login.findViewById<EditText>(R.id.etOtpCode).setText("00000")
        click(login, R.id.btnSubmitOtp)
        assertEquals("Kode OTP salah", toast())
        assertNull(shadowOf(login).nextStartedActivity)
        assertNull(session.fetchAuthToken())
    }

    @Test
    fun storedSessionSkipsLogin() {
        session.saveAuthToken("stored-token")
        // setup() runs the full create, start and resume cycle, so the stored token alone makes
        // LoginActivity forward to MainActivity and finish.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        assertTrue(login.isFinishing)
    }
}

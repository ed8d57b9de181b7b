package id.co.bravomex.billing

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import id.co.bravomex.billing.api.RetrofitClient
import id.co.bravomex.billing.standin.BillingStandIn
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Runs the app's screens under Robolectric against the billing API stand-in, started fresh for
 * each test and reached through RetrofitClient's billing.api.url setting.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected lateinit var api: BillingStandIn
    protected val session get() = SessionManager(RuntimeEnvironment.getApplication())

    @Before
    fun startStandIn() {
        callbacksOnMainLooper()
        api = BillingStandIn().start()
        System.setProperty("billing.api.url", api.url)
    }

    @After
    fun stopStandIn() {
        System.clearProperty("billing.api.url")
        api.stop()
    }

    /** A fresh stand-in from the same seed, which knows no session issued before. */
    protected fun restartStandIn() {
        api.stop()
        api = BillingStandIn().start()
        System.setProperty("billing.api.url", api.url)
    }

    /** Lets the queued calls finish and runs their callbacks, as the main thread would. */
    protected fun settle() {
        val dispatcher = httpClient().dispatcher
        repeat(50) {
            val done = CountDownLatch(1)
            dispatcher.idleCallback = Runnable { done.countDown() }
            // A call posts its callback before it stops running, so idle then means all are queued.
            val wasIdle = dispatcher.runningCallsCount() == 0
            shadowOf(Looper.getMainLooper()).idle()
            if (wasIdle && dispatcher.runningCallsCount() == 0) return
            done.await(10, TimeUnit.SECONDS)
        }
    }

    /** Runs the main looper until [done] holds, for work the app hands to its own threads. */
    protected fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Starts a screen as the app does and waits for its first calls. */
    protected fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T {
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        settle()
        return activity
    }

    /** Opens the screen that [from] started last, with the intent it used. */
    protected fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        val started = shadowOf(from).nextStartedActivity
        assertEquals(type.name, started.component?.className)
        return open(type, started)
    }

    /** Signs in through LoginActivity with the code the stand-in issued, then lets the dashboard load the user. */
    protected fun signIn(userId: String): MainActivity {
        val login = open(LoginActivity::class.java)
        login.findViewById<EditText>(R.id.etUserId).setText(userId)
        click(login, R.id.btnRequestOtp)
        login.findViewById<EditText>(R.id.etOtpCode).setText(api.issuedOtp(userId))
        click(login, R.id.btnSubmitOtp)
        return follow(login, MainActivity::class.java)
    }

    /** A merchant user signed in, with the merchant data that the POS dashboard stores. */
    protected fun signInMerchant(): PointOfSaleActivity {
        val main = signIn("kasir1")
        click(main, R.id.menuPOS)
        return follow(main, PointOfSaleActivity::class.java)
    }

    /** Searches a customer ID from the dashboard's menu. */
    protected fun searchId(main: MainActivity, id: String): SearchIdActivity {
        click(main, R.id.menuSearchId)
        val search = follow(main, SearchIdActivity::class.java)
        search.findViewById<EditText>(R.id.etSearchId).setText(id)
        click(search, R.id.btnSearch)
        return search
    }

    /** Taps [button], then leaves [screen] before the answer comes: no dialog may open on it. */
    protected fun leaveBeforeTheAnswer(screen: Activity, button: View) {
        val shown = ShadowDialog.getLatestDialog()
        button.performClick()
        screen.finish()
        settle()
        assertSame(shown, ShadowDialog.getLatestDialog())
    }

    /** Reloads a dashboard with the stand-in stopped: a toast tells, and the labels show again. */
    protected fun reloadOffline(dashboard: Activity) {
        api.stop()
        click(dashboard, R.id.tvDashboardTitle)
        assertTrue(toast()!!.startsWith("Failed to refresh: "))
        assertEquals(View.GONE, dashboard.findViewById<View>(R.id.progressBar).visibility)
        listOf(R.id.tvUserName, R.id.tvUserBalance, R.id.tvUserIdDisplay)
            .forEach { assertEquals(View.VISIBLE, dashboard.findViewById<View>(it).visibility) }
    }

    protected fun grantBluetooth() = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)

    /** What reaches a paired printer's socket, and the thread that wrote it. */
    protected class Printer(private val sink: PipedInputStream = PipedInputStream(65536)) : PipedOutputStream(sink) {
        @Volatile var writer: Thread? = null

        override fun write(b: ByteArray, off: Int, len: Int) {
            writer = Thread.currentThread()
            super.write(b, off, len)
        }

        fun printed() = String(sink.readNBytes(sink.available()))
    }

    /** Pairs a printer named Printer-58. */
    protected fun pairPrinter(): Printer {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName("Printer-58")
        shadowOf(adapter).setBondedDevices(setOf(device))
        return Printer().also { shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).setOutputStream(it) }
    }

    protected fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        settle()
    }

    protected fun text(view: View, id: Int): String = view.findViewById<android.widget.TextView>(id).text.toString()
    protected fun text(activity: Activity, id: Int) = text(activity.window.decorView, id)

    protected fun toast(): String? = ShadowToast.getTextOfLatestToast()

    protected fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    protected fun press(button: Int) {
        dialog().getButton(button).performClick()
        settle()
    }

    /** Lays out a list so its rows are bound, and returns row [position]. */
    protected fun row(list: RecyclerView, position: Int): View {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun httpClient(): OkHttpClient = RetrofitClient::class.java.getDeclaredField("client")
        .apply { isAccessible = true }.get(null) as OkHttpClient

    companion object {
        private var callbacksOnMain = false

        /**
         * Retrofit picks its callback executor once, by java.vm.name: only "Dalvik" gives the main
         * looper a device has. OkHttp's platform is loaded first, so only Retrofit sees Dalvik.
         */
        private fun callbacksOnMainLooper() {
            if (callbacksOnMain) return
            okhttp3.internal.platform.Platform.get()
            val vm = System.getProperty("java.vm.name")
            System.setProperty("java.vm.name", "Dalvik")
            try {
                Class.forName("retrofit2.Platform")
            } finally {
                System.setProperty("java.vm.name", vm)
            }
            callbacksOnMain = true
        }
    }
}

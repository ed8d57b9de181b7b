/*
 * Scans a QR code or barcode as soon as the screen opens and turns the scanned text into one of
 * two server lookups: a transaction check for text starting with "TXID:", or a customer ID search
 * for anything else. The scan result flows from the launcher callback into handleScannedData,
 * which picks the lookup and calls the API asynchronously. Every outcome (cancel, a hit, no data,
 * an HTTP error or a network failure) ends by closing this screen. On a hit, the matching detail
 * screen is opened first, so Back does not return to the scanner.
 */
package id.co.bravomex.billing

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import id.co.bravomex.billing.api.PaymentHistory
import id.co.bravomex.billing.api.CustomerDetail
import id.co.bravomex.billing.api.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ScanQrActivity : AppCompatActivity() {

    /**
     * Registered as a field initializer so it exists before the activity reaches STARTED, which
     * AndroidX requires of registerForActivityResult; a null contents value means the scan was
     * backed out of, not that an empty code was read.
     */
    private val barcodeLauncher = registerForActivityResult(ScanContract()) { result ->
        if (result.contents == null) {
            Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show()
            finish()
        } else {
            handleScannedData(result.contents)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        val options = ScanOptions()
        options.setDesiredBarcodeFormats(ScanOptions.ALL_CODE_TYPES)
        options.setPrompt("Scan QR Code / Barcode")
        options.setCameraId(0)
        options.setBeepEnabled(true)
        options.setBarcodeImageEnabled(true)
        options.setOrientationLocked(false)
        
        // The scanner opens right away, and every result path below ends in finish(). A recreated
        // screen (after rotation) keeps waiting for the scanner it already opened.
        if (savedInstanceState == null) barcodeLauncher.launch(options)
    }

    private fun handleScannedData(data: String) {
        // The prefix check is case-sensitive, so "txid:..." falls through to the customer search
        // as a plain ID.
        if (data.startsWith("TXID:")) {
            // Expected format: TXID:<txid>|IDPEL:<idpel>
            val txId = data.substringAfter("TXID:").substringBefore("|")
            // For "TXID:A1|IDPEL:B2" this gives txId "A1" and idPel "B2". If "IDPEL:" is absent,
            // substringAfter returns the whole text, so idPel becomes everything before the first
            // "|", here "TXID:A1".
            val idPel = data.substringAfter("IDPEL:").substringBefore("|")
            
            fetchTransactionDetail(txId, idPel)
        } else {
            // Assume it's just an ID for search
            searchCustomer(data)
        }
    }

    private fun fetchTransactionDetail(txId: String, idPel: String) {
        Toast.makeText(this, "Memverifikasi Transaksi...", Toast.LENGTH_SHORT).show()
        // The call runs in the background, and Retrofit on Android delivers these callbacks on the
        // main thread, so the Toasts and startActivity calls below touch the UI directly.
        RetrofitClient.getInstance().getTransactionDetail(txId, idPel).enqueue(object : Callback<PaymentHistory> {
            override fun onResponse(call: Call<PaymentHistory>, response: Response<PaymentHistory>) {
                // isSuccessful covers only 2xx codes; any other status falls to the else branch
                // without reading the error body.
                if (response.isSuccessful) {
                    val transaction = response.body()
                    // A 2xx reply can still carry no parsable body, which is treated as an invalid
                    // code.
                    if (transaction != null) {
                        val intent = Intent(this@ScanQrActivity, TransactionDetailActivity::class.java)
                        intent.putExtra("TRANSACTION_DATA", transaction)
                        startActivity(intent)
                        finish()
                    } else {
                        Toast.makeText(this@ScanQrActivity, "qr code tidak valid", Toast.LENGTH_LONG).show()
                        finish()
                    }
                } else {
                    Toast.makeText(this@ScanQrActivity, "Gagal memverifikasi transaksi", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }

            override fun onFailure(call: Call<PaymentHistory>, t: Throwable) {
                Toast.makeText(this@ScanQrActivity, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
                finish()
            }
        })
    }

    private fun searchCustomer(idPel: String) {
        Toast.makeText(this, "Searching ID: $idPel", Toast.LENGTH_SHORT).show()
        RetrofitClient.getInstance().searchById(idPel).enqueue(object : Callback<List<CustomerDetail>> {
            override fun onResponse(call: Call<List<CustomerDetail>>, response: Response<List<CustomerDetail>>) {
                if (response.isSuccessful) {
                    val results = response.body()
                    if (!results.isNullOrEmpty()) {
                        val intent = Intent(this@ScanQrActivity, CustomerDetailActivity::class.java)
                        // Only the first match is shown, even when the search returns several
                        // customers.
                        intent.putExtra("CUSTOMER_DATA", results[0])
                        startActivity(intent)
                        finish()
                    } else {
                        Toast.makeText(this@ScanQrActivity, "ID pelanggan tidak ditemukan", Toast.LENGTH_LONG).show()
                        finish()
                    }
                } else {
                    Toast.makeText(this@ScanQrActivity, "Gagal melakukan pencarian", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }

            override fun onFailure(call: Call<List<CustomerDetail>>, t: Throwable) {
                Toast.makeText(this@ScanQrActivity, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
                finish()
            }
        })
    }
}

/*
 * Order-entry screen that loads a merchant's menu, lets the user set quantities per item for a
 * named customer, submits the order, then shows a receipt preview and prints it to a paired
 * Bluetooth ESC/POS printer. Data flows from fetchMenuData into allMenuList, which
 * setupRecyclerView flattens into category headers and item rows for MenuAdapter. The adapter
 * reports quantity taps back through a callback that updates the shared selectedItems map and the
 * summary labels. Submitting runs processOrder, the confirmation dialog, sendOrderToServer,
 * showPrintPreview, the permission check, printer selection and finally executePrint on a worker
 * thread, after which the screen closes. Totals, preview and payload all look up ids in
 * allMenuList, so they only work once the menu has loaded.
 */
package id.co.bravomex.billing

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dantsu.escposprinter.EscPosPrinter
import com.dantsu.escposprinter.connection.DeviceConnection
import com.dantsu.escposprinter.connection.bluetooth.BluetoothPrintersConnections
import com.google.gson.Gson

import id.co.bravomex.billing.api.MenuResponse
import id.co.bravomex.billing.api.OrderResponse
import id.co.bravomex.billing.api.RetrofitClient

import java.text.NumberFormat
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PesanActivity : AppCompatActivity() {

    private lateinit var sessionManager: SessionManager
    /**
     * Full unfiltered menu from the server; filtering and every price lookup read from here, so a
     * selected id missing from it is skipped in totals, preview and the order payload.
     */
    private var allMenuList: List<MenuResponse> = emptyList()
    /**
     * Flat list mixing String category headers and MenuResponse rows; MenuAdapter tells them apart
     * by runtime type.
     */
    private var adapterList: List<Any> = emptyList()
    /**
     * Menu id to quantity; the adapter callback removes an entry at zero, so only positive
     * quantities are kept. The same map is handed to every new adapter, so selections survive
     * filtering.
     */
    private val selectedItems = mutableMapOf<String, Int>()
    /** The receipt waiting for the Bluetooth permission; it is printed once the grant comes. */
    private var pendingPrint: String? = null

    private lateinit var etCustomerName: EditText
    private lateinit var etSearchMenu: EditText
    private lateinit var rvMenu: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView
    private lateinit var btnOrder: Button
    private lateinit var tvTotalItem: TextView
    private lateinit var tvTotalHarga: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pesan)

        // Set status bar color
        window.statusBarColor = ContextCompat.getColor(this, R.color.orange)

        sessionManager = SessionManager(this)

        etCustomerName = findViewById(R.id.etCustomerName)
        etSearchMenu = findViewById(R.id.etSearchMenu)
        rvMenu = findViewById(R.id.rvMenu)
        progressBar = findViewById(R.id.progressBar)
        tvEmpty = findViewById(R.id.tvEmpty)
        btnOrder = findViewById(R.id.btnOrder)
        tvTotalItem = findViewById(R.id.tvTotalItem)
        tvTotalHarga = findViewById(R.id.tvTotalHarga)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        rvMenu.layoutManager = LinearLayoutManager(this)

        fetchMenuData()

        // Each text change rebuilds the adapter through filterMenu; quantities are not lost
        // because they live in selectedItems, not in the adapter.
        etSearchMenu.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                filterMenu(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        btnOrder.setOnClickListener {
            processOrder()
        }
    }

    private fun fetchMenuData() {
        // Missing merchant data returns silently with no message, while a present but empty
        // database name shows a toast.
        val merchantData = sessionManager.fetchMerchantData() ?: return
        val database = merchantData["database"]?.asString ?: ""

        if (database.isEmpty()) {
            Toast.makeText(this, "Data merchant tidak lengkap", Toast.LENGTH_SHORT).show()
            return
        }

        progressBar.visibility = View.VISIBLE
        tvEmpty.visibility = View.GONE

        // Callbacks arrive on the main thread, so the views can be touched directly; on a
        // non-success response allMenuList stays as it was and no empty-state text is shown.
        RetrofitClient.instance.getMenu(database).enqueue(object : Callback<List<MenuResponse>> {
            override fun onResponse(call: Call<List<MenuResponse>>, response: Response<List<MenuResponse>>) {
                progressBar.visibility = View.GONE
                if (response.isSuccessful) {
                    // A null body is treated as an empty menu, which shows the empty-state text.
                    allMenuList = response.body() ?: emptyList()
                    if (allMenuList.isNotEmpty()) {
                        setupRecyclerView(allMenuList)
                    } else {
                        tvEmpty.visibility = View.VISIBLE
                    }
                } else {
                    Toast.makeText(this@PesanActivity, "Gagal mengambil menu", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<List<MenuResponse>>, t: Throwable) {
                progressBar.visibility = View.GONE
                Toast.makeText(this@PesanActivity, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun setupRecyclerView(list: List<MenuResponse>) {
        // groupBy keeps categories in order of first appearance and items in their original order;
        // null kategori falls under "Lainnya". Example: [A(Makanan), B(Minuman), C(Makanan)]
        // becomes ["Makanan", A, C, "Minuman", B].
        val groupedMap = list.groupBy { it.kategori ?: "Lainnya" }
        val itemsWithCategories = mutableListOf<Any>()
        for ((category, items) in groupedMap) {
            itemsWithCategories.add(category)
            itemsWithCategories.addAll(items)
        }
        adapterList = itemsWithCategories

        // A fresh adapter is built on every call; the callback keeps the map free of zero
        // quantities and refreshes the totals after each tap.
        rvMenu.adapter = MenuAdapter(adapterList, selectedItems) { menuId, qty ->
            if (qty > 0) {
                selectedItems[menuId] = qty
            } else {
                selectedItems.remove(menuId)
            }
            updateSummary()
        }
    }

    private fun filterMenu(query: String) {
        // Case-insensitive match on either name or category. An empty query keeps every item with
        // a non-null menu or kategori, so clearing the search restores nearly the full list.
        val filtered = allMenuList.filter {
            it.menu?.contains(query, ignoreCase = true) == true || 
            it.kategori?.contains(query, ignoreCase = true) == true
        }
        // With no match the list is only hidden, not rebuilt, so the previous adapter stays
        // attached until the next non-empty result.
        if (filtered.isEmpty()) {
            tvEmpty.visibility = View.VISIBLE
            rvMenu.visibility = View.GONE
        } else {
            tvEmpty.visibility = View.GONE
            rvMenu.visibility = View.VISIBLE
            setupRecyclerView(filtered)
        }
    }

    private fun updateSummary() {
        var totalItems = 0
        var totalPrice = 0L

        // harga is a String; an unparsable value prices the item at 0 but its quantity still
        // counts. Example: harga "15000" qty 2 plus harga "abc" qty 1 gives "3 item" and "Rp
        // 30.000".
        for ((id, qty) in selectedItems) {
            val menu = allMenuList.find { it.id == id }
            if (menu != null) {
                totalItems += qty
                val price = menu.harga?.toLongOrNull() ?: 0L
                totalPrice += (price * qty)
            }
        }

        tvTotalItem.text = "$totalItems item"
        // The Indonesian locale groups thousands with dots, e.g. 30000 formats as 30.000.
        val format = NumberFormat.getInstance(Locale("id", "ID"))
        tvTotalHarga.text = "Rp ${format.format(totalPrice)}"
    }

    private fun processOrder() {
        val customerName = etCustomerName.text.toString().trim()
        // The name is trimmed first, so a name of only spaces is rejected.
        if (customerName.isEmpty()) {
            Toast.makeText(this, "Masukkan nama pemesan", Toast.LENGTH_SHORT).show()
            return
        }
        if (selectedItems.isEmpty()) {
            Toast.makeText(this, "Pilih minimal satu menu", Toast.LENGTH_SHORT).show()
            return
        }

        // Tampilkan Konfirmasi
        showOrderConfirmationDialog(customerName)
    }

    private fun showOrderConfirmationDialog(customerName: String) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_print_preview, null)
        val tvPreviewText = dialogView.findViewById<TextView>(R.id.tvPreviewText)
        
        // Format preview sederhana
        val previewLines = StringBuilder()
        val formatRp = NumberFormat.getInstance(Locale("id", "ID"))
        previewLines.append("Pelanggan: $customerName\n")
        previewLines.append("--------------------------------\n")
        var total = 0L
        // Uses the same lookup and pricing as updateSummary, so the confirmation total matches the
        // summary label.
        for ((itemId, qty) in selectedItems) {
            val menu = allMenuList.find { it.id == itemId }
            if (menu != null) {
                val price = menu.harga?.toLongOrNull() ?: 0L
                val dtotal = price * qty
                total += dtotal
                previewLines.append("${menu.menu}\n")
                previewLines.append("$qty x Rp ${formatRp.format(price)} = Rp ${formatRp.format(dtotal)}\n")
            }
        }
        previewLines.append("--------------------------------\n")
        previewLines.append("TOTAL: Rp ${formatRp.format(total)}\n")
        
        tvPreviewText.text = previewLines.toString()

        // "Ubah" has no listener, so it only dismisses the dialog and keeps all selections for
        // editing.
        AlertDialog.Builder(this)
            .setTitle("Konfirmasi Pesanan")
            .setView(dialogView)
            .setPositiveButton("Proses") { _, _ ->
                sendOrderToServer(customerName)
            }
            .setNegativeButton("Ubah", null)
            .show()
    }

    private fun sendOrderToServer(customerName: String) {
        // Missing user or merchant data returns silently before the progress bar is shown; an
        // empty userid or database is still sent.
        val user = sessionManager.fetchUserData() ?: return
        val merchant = sessionManager.fetchMerchantData() ?: return
        val userId = user["userid"]?.asString ?: ""
        val database = merchant["database"]?.asString ?: ""

        // Convert selectedItems to JSON array string
        val menuArray = mutableListOf<Map<String, String>>()
        for ((id, qty) in selectedItems) {
            val menu = allMenuList.find { it.id == id }
            if (menu != null) {
                // Every value is sent as a string, with harga passed through unparsed and "0" when
                // null, e.g. [{"id":"7","harga":"15000","qty":"2"}].
                menuArray.add(mapOf("id" to id, "harga" to (menu.harga ?: "0"), "qty" to qty.toString()))
            }
        }
        val menuJson = Gson().toJson(menuArray)

        progressBar.visibility = View.VISIBLE
        RetrofitClient.instance.prosesOrder(database, userId, customerName, menuJson).enqueue(object : Callback<OrderResponse> {
            override fun onResponse(call: Call<OrderResponse>, response: Response<OrderResponse>) {
                // The screen may have closed while the request ran; a dialog needs a live window.
                if (isFinishing || isDestroyed) return
                progressBar.visibility = View.GONE
                // A successful response with a null body hides the progress bar and does nothing
                // more.
                if (response.isSuccessful) {
                    val result = response.body()
                    if (result != null) {
                        showPrintPreview(result)
                    }
                } else {
                    Toast.makeText(this@PesanActivity, "Gagal memproses pesanan", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<OrderResponse>, t: Throwable) {
                progressBar.visibility = View.GONE
                Toast.makeText(this@PesanActivity, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Builds the receipt in the printer library's formatted-text syntax: [C] and [L] set alignment
     * per line, while <b> and <font size='big'> style the text.
     */
    private fun showPrintPreview(order: OrderResponse) {
        // Hanya menggunakan font Size Big untuk Judul, rata tengah
        val escData = StringBuilder()
            .append("[C]<b><font size='big'>CHECKER</font></b>\n")
            .append("[C]--------------------------------\n")
            .append("[L]No. Reff : #${order.id}\n")
            .append("[L]Pelanggan: ${order.customer ?: ""}\n")
            .append("[C]--------------------------------\n")

        var totalQty = 0L

        order.menu?.forEach { item ->
            val rowQty = item.qty?.toLongOrNull() ?: 0L
            totalQty += rowQty

            val qty = item.qty ?: ""
            val name = item.menu ?: ""

            // Tampilkan daftar menu rata kiri dengan padding kiri 2 spasi (font biasa)
            escData.append("[L]  $qty x $name\n")
        }

        // Baris pemisah tunggal setelah menu
        escData.append("[C]--------------------------------\n")

        // Baris total ITEM, rata kiri
        escData.append("[L]<b>$totalQty ITEM</b>\n")
            .append("[C]--------------------------------\n")
            .append("[C]Terima Kasih\n")

        val formattedText = escData.toString()

        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_print_preview, null)
        val tvPreviewText = dialogView.findViewById<TextView>(R.id.tvPreviewText)
        // The on-screen copy has the markup stripped, with [R] turned into spaces, while
        // formattedText keeps the tags for the printer.
        tvPreviewText.text = formattedText
            .replace("[C]", "")
            .replace("[L]", "")
            .replace("[R]", "   ")
            .replace("<b>", "")
            .replace("</b>", "")
            .replace("<font size='big'>", "")
            .replace("</font>", "")

        // Not cancelable, so the user must pick Cetak or Selesai; Selesai closes the screen since
        // the order is already saved.
        AlertDialog.Builder(this)
            .setTitle("Pratinjau Struk")
            .setView(dialogView)
            .setPositiveButton("Cetak") { _, _ ->
                // Pengecekan Bluetooth Permission dipanggil secara manual dengan menekan tombol Cetak!
                checkBluetoothPermissionsAndPrint(formattedText)
            }
            .setNegativeButton("Selesai") { _, _ ->
                finish()
            }
            .setCancelable(false)
            .show()
    }

    private fun checkBluetoothPermissionsAndPrint(formattedText: String) {
        val permissions = mutableListOf<String>()
        // From Android 12 Bluetooth needs the runtime SCAN and CONNECT permissions; older versions
        // use the legacy pair plus fine location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions.add(Manifest.permission.BLUETOOTH_SCAN)
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            permissions.add(Manifest.permission.BLUETOOTH)
            permissions.add(Manifest.permission.BLUETOOTH_ADMIN)
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        val unmetPermissions = permissions.filter { 
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED 
        }

        // Only the permissions not yet granted are requested; the text is kept in pendingPrint
        // because the dialog holding it is already gone when the result arrives under request code
        // 1002.
        if (unmetPermissions.isNotEmpty()) {
            pendingPrint = formattedText
            ActivityCompat.requestPermissions(this, unmetPermissions.toTypedArray(), 1002)
        } else {
            selectPrinterAndPrint(formattedText)
        }
    }

    private fun selectPrinterAndPrint(formattedText: String) {
        // Lists already paired printers only; with none the screen closes without printing, since
        // the order was already sent.
        val list = BluetoothPrintersConnections().list
        
        if (list.isNullOrEmpty()) {
            Toast.makeText(this, "Tidak ada printer Bluetooth yang terpasang (paired)", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // Devices without a name show as "Unknown Device"; the chosen index maps straight back
        // into list.
        val printerItems = list.map { it.device.name ?: "Unknown Device" }.toTypedArray()

        AlertDialog.Builder(this)
            .setTitle("Pilih Printer Bluetooth")
            .setItems(printerItems) { _, which ->
                val selectedPrinter = list[which]
                executePrint(selectedPrinter, formattedText)
            }
            .setNegativeButton("Batal") { _, _ ->
                finish()
            }
            .show()
    }

    private fun executePrint(connection: DeviceConnection, formattedText: String) {
        // Connecting and writing block, so they run off the main thread; the result is shown on it.
        Thread {
            try {
                // Printer set to 203 dpi, 48 mm printable width and 32 characters per line, which
                // bounds how the formatted lines wrap.
                val printer = EscPosPrinter(connection, 203, 48f, 32)

                // Cetak teks berformat dengan dua baris kosong di akhir
                printer.printFormattedText("$formattedText[L]\n[L]\n")

                runOnUiThread { Toast.makeText(this, "Mencetak...", Toast.LENGTH_SHORT).show() }
            } catch (e: Exception) {
                runOnUiThread { Toast.makeText(this, "Gagal mencetak: ${e.message}", Toast.LENGTH_LONG).show() }
            }

            // Runs after either success or failure, so the screen always closes once a print
            // attempt ends.
            runOnUiThread { finish() }
        }.start()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1002) {
            // The receipt dialog is already closed, so the waiting receipt goes on to the printer list.
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                // Izin diberikan, lanjutkan ke pilihan printer
                pendingPrint?.let { selectPrinterAndPrint(it) }
            } else {
                Toast.makeText(this, "Izin Bluetooth diperlukan untuk mencetak", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Reads quantities from the shared map but never writes it; every change goes through
     * onQtyChanged so the activity stays the one owner of the selection.
     */
    class MenuAdapter(
        private val list: List<Any>,
        private val selectedItems: Map<String, Int>,
        private val onQtyChanged: (String, Int) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val TYPE_CATEGORY = 0
        private val TYPE_MENU = 1

        override fun getItemViewType(position: Int): Int {
            // A String entry is a category header; anything else is treated as a menu row.
            return if (list[position] is String) TYPE_CATEGORY else TYPE_MENU
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == TYPE_CATEGORY) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_menu_category, parent, false)
                return CategoryViewHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_menu_order, parent, false)
                return MenuViewHolder(view)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is CategoryViewHolder) {
                // These casts depend on the list holding only Strings and MenuResponse objects, as
                // setupRecyclerView builds it.
                holder.tvCategoryName.text = list[position] as String
            } else if (holder is MenuViewHolder) {
                val menu = list[position] as MenuResponse
                holder.tvMenuName.text = menu.menu
                
                val price = menu.harga?.toLongOrNull() ?: 0L
                val format = NumberFormat.getInstance(Locale("id", "ID"))
                holder.tvMenuPrice.text = "Rp ${format.format(price)}"

                // Items not in the map show 0.
                val qty = selectedItems[menu.id] ?: 0
                holder.tvQty.text = qty.toString()

                holder.btnPlus.setOnClickListener {
                    // The map is read at click time rather than using the bound qty, so each tap
                    // adds one to the latest stored value; notifyItemChanged then rebinds the row
                    // to show it.
                    val newQty = (selectedItems[menu.id] ?: 0) + 1
                    onQtyChanged(menu.id, newQty)
                    notifyItemChanged(position)
                }

                holder.btnMinus.setOnClickListener {
                    val currentQty = selectedItems[menu.id] ?: 0
                    // At zero the tap is ignored, so quantities never go negative; reaching zero
                    // makes the callback drop the id from the map.
                    if (currentQty > 0) {
                        val newQty = currentQty - 1
                        onQtyChanged(menu.id, newQty)
                        notifyItemChanged(position)
                    }
                }
            }
        }

        override fun getItemCount(): Int = list.size

        class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvCategoryName: TextView = view.findViewById(R.id.tvCategoryName)
        }

        class MenuViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvMenuName: TextView = view.findViewById(R.id.tvMenuName)
            val tvMenuPrice: TextView = view.findViewById(R.id.tvMenuPrice)
            val tvQty: TextView = view.findViewById(R.id.tvQty)
            val btnMinus: ImageView = view.findViewById(R.id.btnMinus)
            val btnPlus: ImageView = view.findViewById(R.id.btnPlus)
        }
    }
}

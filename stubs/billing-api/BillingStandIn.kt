// Stand-in for the billing API that the real BIG Billing app talks to, for running and testing
// here. It serves POST /<name> for each endpoint in ApiService.kt, on 127.0.0.1, with in-memory
// state seeded from billing-standin.json (dates there are offsets from today).
package id.co.bravomex.billing.standin

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

data class User(var userid: String = "", var name: String = "", var saldo: Long = 0,
                var admin: String = "0", var merchant: String? = null)

data class Merchant(var id: String = "", var company: String = "", var saldo: Long = 0,
                    var database: String = "", var wa: String = "")

/** CustomerDetail fields, all text, plus lat/lng. */
data class Customer(
    var idp: String = "", var id: String = "", var ip: String = "", var port: String = "",
    var nama: String = "", var panggilan: String = "", var alamat: String = "", var expired: String = "",
    var kontak: String = "", var iuran: String = "", var server: String = "", var mac: String = "",
    var tagihan: String = "", var wa: String = "", var status: String = "", var odp: String = "",
    var jalur: String = "", var telegram: String = "", var modem: String = "", var offline: String = "",
    var username: String = "", var password: String = "", var profile: String = "",
    var created_at: String = "", var lat: String = "", var lng: String = ""
)

/** PaymentHistory row; kind (1 Bayar, 2 Refund, 3 Transfer, 4 Batal) and reversed stay internal. */
data class Payment(var id: String = "", var ip: String = "", var bayar: String = "", var tstamp: String = "",
                   var user: String = "", var note: String = "",
                   @Transient var kind: String = "1", @Transient var reversed: Boolean = false)

data class MenuItem(var id: String = "", var kategori: String = "", var menu: String = "",
                    var harga: String = "0", var status: String = "1", var idkategori: String = "")

data class Line(var menu: String = "", var qty: Long = 0, var harga: Long = 0)

/** status "1" unpaid, "2" paid, "3" cancelled; bayar is the amount paid in whole rupiah. */
data class Order(var id: String = "", var database: String = "", var customer: String = "",
                 var userid: String = "", var tstamp: String = "", var status: String = "1",
                 var served: Boolean = false, var pembayaran: String? = null, var bayar: Long = 0,
                 var note: String? = null, var lines: MutableList<Line> = mutableListOf()) {
    fun total() = lines.sumOf { it.qty * it.harga }
}

private class Fail(val code: Int, message: String) : Exception(message)

class BillingStandIn(dataFile: String? = null) {
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val users = LinkedHashMap<String, User>()
    private val merchants = LinkedHashMap<String, Merchant>()
    private val customers = LinkedHashMap<String, Customer>()
    private val menus = LinkedHashMap<String, List<MenuItem>>()
    private val payments = mutableListOf<Payment>()
    private val orders = mutableListOf<Order>()
    private val tokens = HashMap<String, String>()
    private val pendingOtp = HashMap<String, String>()
    private val lastOtp = HashMap<String, String>()
    private val random = SecureRandom()
    private var server: HttpServer? = null

    var port: Int = 0
        private set
    val url: String get() = "http://127.0.0.1:$port"

    init {
        val text = if (dataFile != null) File(dataFile).readText()
        else BillingStandIn::class.java.getResourceAsStream("/billing-standin.json")?.use { it.readBytes().toString(Charsets.UTF_8) }
            ?: error("billing-standin.json not found on the class path")
        val root = JsonParser.parseString(text).asJsonObject
        root["users"].asJsonArray.forEach { val u = gson.fromJson(it, User::class.java); users[u.userid] = u }
        root["merchants"].asJsonArray.forEach { val m = gson.fromJson(it, Merchant::class.java); merchants[m.id] = m }
        root["menu"].asJsonObject.entrySet().forEach { (db, list) ->
            menus[db] = list.asJsonArray.map { gson.fromJson(it, MenuItem::class.java) }
        }
        root["customers"].asJsonArray.forEach {
            val c = gson.fromJson(it, Customer::class.java)
            c.expired = LocalDate.now().plusDays(it.asJsonObject["expiredDays"].asLong).format(DAY)
            c.created_at = ago(it.asJsonObject)
            customers[c.idp] = c
        }
        root["payments"].asJsonArray.forEach {
            val p = gson.fromJson(it, Payment::class.java)
            p.tstamp = ago(it.asJsonObject)
            if (p.note.isEmpty()) p.note = "Pembayaran ${customers[p.ip]?.nama} periode " +
                "${period(LocalDate.parse(p.tstamp.take(10)).plusMonths(1))} via ${p.user}"
            payments += p
        }
        root["orders"].asJsonArray.forEach {
            val o = gson.fromJson(it, Order::class.java)
            o.tstamp = ago(it.asJsonObject)
            o.lines = priceLines(o.database, it.asJsonObject["items"].asJsonArray)
            orders += o
        }
    }

    fun start(port: Int = 0): BillingStandIn {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        this.port = s.address.port
        return this
    }

    fun stop() { server?.stop(0); server = null }

    fun issuedOtp(userid: String): String? = synchronized(this) { lastOtp[userid] }
    fun customer(idp: String): Customer? = synchronized(this) { customers[idp]?.copy() }
    fun user(userid: String): User? = synchronized(this) { users[userid]?.copy() }
    fun order(id: String): Order? = synchronized(this) { orders.find { it.id == id }?.copy() }

    private val routes: Map<String, (Map<String, String>) -> Any> = mapOf(
        "otp" to this::otp, "login" to this::login, "session" to this::session, "merchant" to this::merchant,
        "caribyid" to this::caribyid, "caribynama" to this::caribynama, "caribyloc" to this::caribyloc,
        "viewbyloc" to this::viewbyloc, "bayar" to this::bayar, "refund" to this::refund,
        "pembayaran" to this::pembayaran, "detailbayar" to this::detailbayar, "history" to this::history,
        "laporan" to this::laporan, "menu" to this::menu, "prosesorder" to this::prosesorder,
        "pesanan" to this::pesanan, "sajikan" to this::sajikan, "laporanm" to this::laporanm,
        "terakhir" to this::terakhir
    )

    private fun handle(ex: HttpExchange) {
        val (code, body) = try {
            val route = routes[ex.requestURI.path.trim('/')] ?: throw Fail(404, "Not found")
            if (ex.requestMethod != "POST") throw Fail(405, "Use POST")
            val form = parseForm(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            200 to synchronized(this) { route(form) }
        } catch (e: Fail) {
            e.code to status(e.code, e.message!!)
        } catch (e: Exception) {
            500 to status(500, e.toString())
        }
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun parseForm(body: String): Map<String, String> = body.split('&').filter { it.isNotEmpty() }
        .associate { val kv = it.split('=', limit = 2); dec(kv[0]) to dec(kv.getOrElse(1) { "" }) }

    private fun dec(s: String) = URLDecoder.decode(s, Charsets.UTF_8)

    private fun Map<String, String>.opt(key: String) = this[key]?.trim()?.takeIf { it.isNotEmpty() }
    private fun Map<String, String>.need(key: String) = opt(key) ?: throw Fail(400, "Parameter $key wajib diisi")

    private fun status(code: Int, message: String) = mapOf("status" to code, "message" to message)
    private fun tokenUser(f: Map<String, String>) = tokens[f["token"]]?.let { users[it] }

    // ---- login and session ----

    private fun otp(f: Map<String, String>): Any {
        val userid = f.need("userid")
        if (userid !in users) throw Fail(404, "User $userid tidak ditemukan")
        val code = "%06d".format(random.nextInt(1_000_000))
        pendingOtp[userid] = code
        lastOtp[userid] = code
        println("OTP for $userid: $code")
        return status(200, "OTP terkirim")
    }

    private fun login(f: Map<String, String>): Any {
        val userid = f.opt("userid") ?: ""
        val user = users[userid]
        if (user == null || pendingOtp[userid] == null || pendingOtp[userid] != f.opt("otp"))
            return status(401, "Kode OTP salah")
        pendingOtp.remove(userid)
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = userid
        return mapOf("status" to 200, "message" to "Login berhasil", "token" to token,
            "merchant" to user.merchant, "admin" to user.admin)
    }

    private fun session(f: Map<String, String>): Any {
        val user = tokenUser(f) ?: return status(300, "Sesi tidak valid")
        f.opt("admin")?.toLongOrNull()?.let { user.admin = it.toString() }
        return mapOf("status" to 200, "userid" to user.userid, "name" to user.name, "saldo" to user.saldo,
            "admin" to user.admin, "last" to now())
    }

    private fun merchant(f: Map<String, String>): Any {
        val user = users[f.opt("userid")]
        val m = merchants[f.opt("merchant")]
        if (user == null || m == null || user.merchant != m.id) return status(300, "Merchant tidak valid")
        return mapOf("status" to 200, "merchant" to m.id, "company" to m.company, "saldo" to m.saldo,
            "last" to now(), "database" to m.database, "wa" to m.wa)
    }

    // ---- customers ----

    private fun caribyid(f: Map<String, String>): Any = customers.values.filter { it.idp == f.opt("id") }

    private fun caribynama(f: Map<String, String>): Any {
        val nama = f.opt("nama")
        val kontak = f.opt("kontak")
        if (nama == null && kontak == null) return emptyList<Customer>()
        return customers.values.filter {
            (nama == null || it.nama.contains(nama, true)) && (kontak == null || it.kontak.contains(kontak, true))
        }
    }

    /** Customers within RADIUS_KM of lat/lng, nearest first. */
    private fun near(f: Map<String, String>): List<Customer> {
        val lat = f.need("lat").toDoubleOrNull() ?: throw Fail(400, "lat tidak valid")
        val lng = f.need("lng").toDoubleOrNull() ?: throw Fail(400, "lng tidak valid")
        return customers.values.mapNotNull { c ->
            val cLat = c.lat.toDoubleOrNull() ?: return@mapNotNull null
            val cLng = c.lng.toDoubleOrNull() ?: return@mapNotNull null
            val d = distanceKm(lat, lng, cLat, cLng)
            if (d <= RADIUS_KM) c to d else null
        }.sortedBy { it.second }.map { it.first }
    }

    private fun caribyloc(f: Map<String, String>): Any = near(f)

    private fun viewbyloc(f: Map<String, String>): Any = near(f).map {
        mapOf("idp" to it.idp, "nama" to it.nama, "profile" to it.profile, "iuran" to it.iuran,
            "expired" to it.expired, "sisa" to ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(it.expired)).toString(),
            "lat" to it.lat, "lng" to it.lng)
    }

    // ---- collector payments ----

    private fun bayar(f: Map<String, String>): Any {
        val user = tokenUser(f) ?: return status(300, "Sesi tidak valid")
        val c = customers[f.opt("idp")] ?: return status(400, "Pelanggan tidak ditemukan")
        if (c.status != "1") return status(400, "Pelanggan ${c.nama} tidak aktif")
        val iuran = c.iuran.toLongOrNull() ?: return status(400, "Iuran pelanggan tidak valid")
        if (user.saldo < iuran * 1000) return status(400, "Saldo tidak cukup")
        val expiry = LocalDate.parse(c.expired).plusMonths(1)
        c.expired = expiry.format(DAY)
        user.saldo -= iuran * 1000
        val p = Payment(nextId(payments.map { it.id }), c.idp, iuran.toString(), now(), user.userid,
            "Pembayaran ${c.nama} periode ${period(expiry)} via ${user.userid}")
        payments += p
        return status(200, "Pembayaran berhasil\nNo. Reff: #${p.id}\nPelanggan: ${c.nama} (${c.idp})\n" +
            "Jumlah: ${rupiah(iuran * 1000)}\nPeriode: ${period(expiry)}\nAktif s/d: ${c.expired}")
    }

    /** Reverses the customer's latest payment; the void row and the money go to that payment's collector. */
    private fun refund(f: Map<String, String>): Any {
        val user = tokenUser(f) ?: return status(300, "Sesi tidak valid")
        val c = customers[f.opt("idp")] ?: return status(400, "Pelanggan tidak ditemukan")
        val orig = payments.filter { it.ip == c.idp && it.kind == "1" && !it.reversed }.sortedWith(NEWEST).firstOrNull()
            ?: return status(400, "Tidak ada pembayaran untuk direfund")
        val amount = orig.bayar.toLong()
        orig.reversed = true
        c.expired = LocalDate.parse(c.expired).minusMonths(1).format(DAY)
        users[orig.user]?.let { it.saldo += amount * 1000 }
        val p = Payment(nextId(payments.map { it.id }), c.idp, (-amount).toString(), now(), orig.user,
            "Refund (void) #${orig.id} ${c.nama} oleh ${user.userid}", kind = "2")
        payments += p
        return status(200, "Refund berhasil\nNo. Reff: #${p.id} (void #${orig.id})\nPelanggan: ${c.nama} (${c.idp})\n" +
            "Jumlah: ${rupiah(amount * 1000)}\nAktif s/d: ${c.expired}")
    }

    private fun pembayaran(f: Map<String, String>): Any {
        val before = f.opt("tstamp")
        return payments.filter { it.user == f.opt("userid") && (before == null || it.tstamp < before) }
            .sortedWith(NEWEST).take(10)
    }

    private fun detailbayar(f: Map<String, String>): Any {
        val p = payments.find { it.id == f.opt("id") && it.ip == f.opt("ip") } ?: throw Fail(404, "Transaksi tidak ditemukan")
        val c = customers[p.ip]
        val row = gson.toJsonTree(p).asJsonObject
        row.addProperty("merchant", users[p.user]?.name ?: p.user)
        row.addProperty("pelanggan", c?.nama)
        row.addProperty("alamat", c?.alamat)
        row.addProperty("kontak", c?.kontak)
        return row
    }

    private fun history(f: Map<String, String>): Any = payments.filter { it.ip == f.opt("idp") }.sortedWith(NEWEST)

    private fun laporan(f: Map<String, String>): Any {
        val s = f.need("s")
        val t = f.need("t")
        val kind = f.opt("status")
        return payments.filter { it.user == f.opt("userid") && it.tstamp >= s && it.tstamp <= t && (kind == null || it.kind == kind) }
            .sortedWith(NEWEST)
    }

    // ---- point of sale ----

    private fun menu(f: Map<String, String>): Any = menus[f.opt("database")] ?: emptyList<MenuItem>()

    /** Prices each {"id","qty"} entry from the database's menu; any sent price is ignored. */
    private fun priceLines(db: String, items: JsonArray): MutableList<Line> {
        val menu = menus[db] ?: throw Fail(400, "Database $db tidak dikenal")
        if (items.isEmpty) throw Fail(400, "Pesanan kosong")
        return items.map {
            val o = it.asJsonObject
            val item = menu.find { m -> m.id == o["id"]?.asString } ?: throw Fail(400, "Menu ${o["id"]?.asString} tidak ada")
            val qty = o["qty"]?.asString?.toLongOrNull()?.takeIf { q -> q > 0 } ?: throw Fail(400, "Jumlah tidak valid")
            Line(item.menu, qty, item.harga.toLong())
        }.toMutableList()
    }

    private fun itemRow(l: Line) = mapOf("menu" to l.menu, "qty" to l.qty.toString(),
        "harga" to l.harga.toString(), "total" to (l.qty * l.harga).toString())

    private fun orderRow(o: Order) = mapOf("id" to o.id, "customer" to o.customer, "pembayaran" to o.pembayaran,
        "total" to o.total().toString(), "tstamp" to o.tstamp, "status" to o.status, "userid" to o.userid, "note" to o.note)

    private fun ordersOf(db: String?) = orders.filter { it.database == db }.sortedWith(NEWEST_ORDER)

    private fun prosesorder(f: Map<String, String>): Any {
        val db = f.need("database")
        val nama = f.need("nama")
        val lines = try { priceLines(db, JsonParser.parseString(f.need("listpesanan")).asJsonArray) } catch (e: Exception) {
            throw e as? Fail ?: Fail(400, "listpesanan tidak valid")
        }
        val o = Order(nextId(orders.map { it.id }), db, nama, f.opt("userid") ?: "", now(),
            lines = lines)
        orders += o
        return mapOf("id" to o.id, "customer" to o.customer, "menu" to o.lines.map(::itemRow))
    }

    private fun pesanan(f: Map<String, String>): Any =
        orders.find { it.id == f.opt("id") && it.database == f.opt("database") }?.lines?.map(::itemRow) ?: emptyList<Any>()

    private fun sajikan(f: Map<String, String>): Any {
        val step = f.opt("step")
        if (step !in listOf("1", "2", "3")) throw Fail(400, "Step tidak dikenal")
        val list = ordersOf(f.opt("database"))
        f.opt("id")?.let { id ->
            val o = list.find { it.id == id } ?: throw Fail(404, "Pesanan $id tidak ditemukan")
            when (step) {
                "1" -> if (o.status == "3") throw Fail(400, "Pesanan sudah dibatalkan") else o.served = true
                "2" -> {
                    if (o.status != "1") throw Fail(400, "Pesanan tidak menunggu pembayaran")
                    val metode = f.opt("metode") ?: "Cash"
                    val paid = f.opt("jumlahbayar")?.toLongOrNull()
                    if (metode.equals("Cash", true) && (paid ?: 0) < o.total()) throw Fail(400, "Jumlah bayar kurang dari total")
                    o.status = "2"
                    o.pembayaran = metode
                    o.bayar = paid ?: o.total()
                    merchants.values.find { it.database == o.database }?.let { it.saldo += o.total() }
                }
                else -> {
                    val alasan = f.need("alasan")
                    if (o.status != "1") throw Fail(400, "Hanya pesanan belum bayar yang bisa dibatalkan")
                    o.status = "3"
                    o.note = alasan
                }
            }
        }
        val rows = if (step == "1") list.filter { !it.served && it.status != "3" } else list.filter { it.status == "1" }
        return rows.map(::orderRow)
    }

    private fun laporanm(f: Map<String, String>): Any {
        val s = f.need("s")
        val t = f.need("t")
        val st = f.opt("status")
        return ordersOf(f.opt("database")).filter { it.tstamp >= s && it.tstamp <= t && (st == null || it.status == st) }
            .map(::orderRow)
    }

    private fun terakhir(f: Map<String, String>): Any = ordersOf(f.opt("database")).take(20).map {
        mapOf("id" to it.id, "customer" to it.customer, "bayar" to it.bayar.toString(),
            "total" to it.total().toString(), "tstamp" to it.tstamp)
    }

    /** One past the highest numeric id. */
    private fun nextId(ids: List<String>) = ((ids.maxOfOrNull { it.toLong() } ?: 0) + 1).toString()

    companion object {
        const val RADIUS_KM = 2.0
        private val DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        private val TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        private val BULAN = listOf("Januari", "Februari", "Maret", "April", "Mei", "Juni", "Juli",
            "Agustus", "September", "Oktober", "November", "Desember")
        private val NEWEST = compareByDescending<Payment> { it.tstamp }.thenByDescending { it.id.toLong() }
        private val NEWEST_ORDER = compareByDescending<Order> { it.tstamp }.thenByDescending { it.id.toLong() }

        private fun now() = LocalDateTime.now().format(TS)
        private fun ago(o: JsonObject) = LocalDateTime.now().minusDays(o["daysAgo"]?.asLong ?: 0)
            .minusHours(o["hoursAgo"]?.asLong ?: 0).format(TS)
        private fun period(d: LocalDate) = "${BULAN[d.monthValue - 1]} ${d.year}"
        private fun rupiah(n: Long) = "Rp " + "%,d".format(Locale.GERMANY, n)

        private fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            val dLat = Math.toRadians(lat2 - lat1)
            val dLng = Math.toRadians(lng2 - lng1)
            val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
            return 2 * 6371.0 * asin(sqrt(a))
        }
    }
}

/** Starts the stand-in on 127.0.0.1: port from args[0], else -Dbilling.standin.port, else 8080. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: System.getProperty("billing.standin.port")?.toInt() ?: 8080
    val standIn = BillingStandIn(System.getProperty("billing.standin.data")).start(port)
    println("Billing API stand-in listening on ${standIn.url}")
    Thread.currentThread().join()
}

/*
 * Declares the backend's HTTP calls as a Retrofit interface. Every method posts a form-encoded
 * body to an absolute URL, so the Retrofit builder's base URL is not used for them. Each method
 * returns an unstarted Call that the caller must execute or enqueue, and a Call can run only once.
 * login's reply carries a token, and checkSession, processRefund and processPayment each take a
 * token field.
 */
package id.co.bravomex.billing.api

import com.google.gson.JsonObject
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ApiService {
    /**
     * The reply is returned as a raw ResponseBody that no converter parses, so the caller reads
     * and closes the body itself.
     */
    @FormUrlEncoded
    @POST("https://api.billing.example/otp")
    fun requestOtp(
        @Field("userid") userId: String
    ): Call<ResponseBody>

    @FormUrlEncoded
    @POST("https://api.billing.example/login")
    fun login(
        @Field("userid") userId: String,
        @Field("otp") otp: String
    ): Call<LoginResponse>

    /**
     * The reply is an untyped Gson JsonObject, so the caller reads keys by name and must handle
     * any that are absent.
     */
    @FormUrlEncoded
    @POST("https://api.billing.example/session")
    fun checkSession(
        @Field("token") token: String,
        @Field("admin") admin: String
    ): Call<JsonObject>

    @FormUrlEncoded
    @POST("https://api.billing.example/menu")
    fun getMenu(
        @Field("database") db: String
    ): Call<List<MenuResponse>>

    @FormUrlEncoded
    @POST("https://api.billing.example/pesanan")
    fun getPesanan(
        @Field("id") id: String,
        @Field("database") db: String
    ): Call<List<OrderItem>>

    @FormUrlEncoded
    @POST("https://api.billing.example/detailbayar")
    fun getTransactionDetail(
        @Field("id") id: String,
        @Field("ip") ip: String
    ): Call<PaymentHistory>

    /**
     * tstamp defaults to null, and Retrofit drops null form fields, so calling with only userId
     * sends just the userid field.
     */
    @FormUrlEncoded
    @POST("https://api.billing.example/pembayaran")
    fun getPaymentHistory(
        @Field("userid") userId: String,
        @Field("tstamp") tstamp: String? = null
    ): Call<List<PaymentHistory>>

    @FormUrlEncoded
    @POST("https://api.billing.example/laporan")
    fun getReport(
        @Field("userid") userId: String,
        @Field("s") start: String,
        @Field("t") end: String,
        @Field("status") status: String
    ): Call<List<PaymentHistory>>

    @FormUrlEncoded
    @POST("https://api.billing.example/history")
    fun getHistoryByIdp(
        @Field("idp") idp: String
    ): Call<List<PaymentHistory>>

    /**
     * Takes the same fields and reply type as processPayment, so swapping the two calls compiles
     * without any error.
     */
    @FormUrlEncoded
    @POST("https://api.billing.example/refund")
    fun processRefund(
        @Field("token") token: String,
        @Field("idp") idp: String
    ): Call<PaymentResponse>

    @FormUrlEncoded
    @POST("https://api.billing.example/bayar")
    fun processPayment(
        @Field("token") token: String,
        @Field("idp") idp: String
    ): Call<PaymentResponse>

    /**
     * listpesanan is a single String field, so a list of orders must be turned into one string
     * before the call.
     */
    @FormUrlEncoded
    @POST("https://api.billing.example/prosesorder")
    fun prosesOrder(
        @Field("database") db: String,
        @Field("userid") userId: String,
        @Field("nama") nama: String,
        @Field("listpesanan") listPesanan: String
    ): Call<OrderResponse>

    @FormUrlEncoded
    @POST("https://api.billing.example/terakhir")
    fun getTerakhir(
        @Field("userid") userId: String,
        @Field("database") db: String
    ): Call<List<OrderTerakhir>>

    @FormUrlEncoded
    @POST("https://api.billing.example/merchant")
    fun checkMerchant(
        @Field("userid") userid: String,
        @Field("merchant") merchant: String
    ): Call<JsonObject>

    @FormUrlEncoded
    @POST("https://api.billing.example/updatepesanan")
    fun updatePesanan(
        @Field("database") db: String,
        @Field("id") id: String,
        @Field("step") step: String
    ): Call<PaymentResponse>
    
    /**
     * Works like getReport but adds a database field, and the reply is parsed into
     * PaymentMHistory.
     */
    @FormUrlEncoded
    @POST("https://api.billing.example/laporanm")
    fun getReportM(
        @Field("userid") userId: String,
        @Field("s") start: String,
        @Field("t") end: String,
        @Field("database") db: String,
        @Field("status") status: String
    ): Call<List<PaymentMHistory>>

    /**
     * Only database, userId and step are required. id, alasan, metode and jumlahbayar default to
     * null and are left out of the body unless they are passed.
     */
    @FormUrlEncoded
    @POST("https://api.billing.example/sajikan")
    fun getSajikan(
        @Field("database") db: String,
        @Field("userid") userId: String,
        @Field("step") step: String,
        @Field("id") id: String? = null,
        @Field("alasan") alasan: String? = null,
        @Field("metode") metode: String? = null,
        @Field("jumlahbayar") jumlahbayar: String? = null
    ): Call<List<PaymentMHistory>>

    @FormUrlEncoded
    @POST("https://api.billing.example/viewbyloc")
    fun viewNearby(
        @Field("lat") lat: String,
        @Field("lng") lng: String
    ): Call<List<ViewNearbyResponse>>

    @FormUrlEncoded
    @POST("https://api.billing.example/caribyloc")
    fun searchByLocation(
        @Field("lat") lat: String,
        @Field("lng") lng: String
    ): Call<List<CustomerDetail>>

    /**
     * Both fields are nullable and a null one is omitted, so a search may send only nama, only
     * kontak, or neither.
     */
    @FormUrlEncoded
    @POST("https://api.billing.example/caribynama")
    fun searchByName(
        @Field("nama") nama: String?,
        @Field("kontak") kontak: String?
    ): Call<List<CustomerDetail>>

    @FormUrlEncoded
    @POST("https://api.billing.example/caribyid")
    fun searchById(
        @Field("id") id: String
    ): Call<List<CustomerDetail>>
}

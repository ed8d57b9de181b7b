/*
 * Builds one shared Retrofit ApiService that parses JSON with Gson and calls through an OkHttp
 * client, which may first redirect each request and then logs full bodies.
 */
package id.co.bravomex.billing.api

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    private const val BASE_URL = "https://api.billing-service.example/"
    val instance: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
            .create(ApiService::class.java)
    }
    /**
     * Named getApiService on the JVM because the instance property already produces a getInstance
     * getter there.
     */
    @JvmName("getApiService") fun getInstance(): ApiService = instance

    /**
     * Declared before the init block so it is already set when init changes its level.
     */
    private val logging = HttpLoggingInterceptor()
    private val client: OkHttpClient

    init {
        logging.level = HttpLoggingInterceptor.Level.BODY
        // Set, billing.api.url (e.g. http://127.0.0.1:8080) takes each request to its scheme, host
        // and port, keeping the path; unset, the addresses in ApiService are called as they are.
        client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val url = chain.request().url
                // Read on every request, so a later change takes effect; a malformed value makes
                // toHttpUrl throw.
                val target = System.getProperty("billing.api.url")?.toHttpUrl()
                chain.proceed(if (target == null) chain.request() else chain.request().newBuilder()
                    .url(url.newBuilder().scheme(target.scheme).host(target.host).port(target.port).build()).build())
            }
            .addInterceptor(logging)
            .build()
    }
}

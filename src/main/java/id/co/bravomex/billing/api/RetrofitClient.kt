package id.co.bravomex.billing.api

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    private const val BASE_URL = "https://api.billing-service.example/"
    /**
     * Lazy is required: client is assigned in init, which runs after this declaration, so building
     * eagerly here would pass a still-null client.
     */
    val instance: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
            .create(ApiService::class.java)
    }
    private val logging = HttpLoggingInterceptor()
    private val client: OkHttpClient

    init {
        logging.level = HttpLoggingInterceptor.Level.BODY
        client = OkHttpClient.Builder()
            .addInterceptor(logging)
            .build()
    }
}

package com.ixvono.device.data.api

import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Builds the Retrofit client of the backend.
 */
object ApiClient {

    /**
     * ignoreUnknownKeys lets responses carry fields the models don't declare. Without it, any
     * extra key fails decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The token is read from [tokenProvider] on every request, so a login takes effect on the next
     * call; a null or empty token sends no Authorization header. A base URL without a trailing '/'
     * gets one, since BackendApi's relative paths resolve against it.
     */
    fun createBackendApi(baseUrl: String, tokenProvider: () -> String?): BackendApi {
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val token = tokenProvider()
                val request = if (token.isNullOrEmpty()) chain.request()
                else chain.request().newBuilder().header("Authorization", "Bearer $token").build()
                // Only the Authorization header is added; the request is otherwise passed on
                // unchanged.
                chain.proceed(request)
            }
            .build()
        return Retrofit.Builder()
            .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(BackendApi::class.java)
    }
}

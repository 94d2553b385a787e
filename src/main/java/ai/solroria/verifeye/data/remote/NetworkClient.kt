/*
 * Builds the Retrofit client for the verification service: OkHttp underneath and kotlinx
 * serialization for JSON, ignoring keys the SDK does not know.
 */
package ai.solroria.verifeye.data.remote

import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

internal object NetworkClient {
    private val json = Json { ignoreUnknownKeys = true }

    /** Retrofit resolves the relative paths against a base URL that ends with a slash. */
    fun create(baseUrl: String): VerificationApi = Retrofit.Builder()
        .baseUrl(baseUrl.trimEnd('/') + "/")
        .client(OkHttpClient())
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(VerificationApi::class.java)
}

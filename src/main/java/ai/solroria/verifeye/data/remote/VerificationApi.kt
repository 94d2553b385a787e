/*
 * The verification service's four calls. init-session identifies the caller and the SDK in headers;
 * the other three carry the account hash in X-Verification-Session-Id and the verification session
 * id as a query parameter, besides the body.
 */
package ai.solroria.verifeye.data.remote

import ai.solroria.verifeye.data.remote.dto.CaptureImageRequestDto
import ai.solroria.verifeye.data.remote.dto.CaptureVideoRequestDto
import ai.solroria.verifeye.data.remote.dto.InitSessionRequestDto
import ai.solroria.verifeye.data.remote.dto.InitSessionResponseDto
import ai.solroria.verifeye.data.remote.dto.VerifyRequestDto
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Retrofit builds the implementation in NetworkClient.create and resolves each relative path
 * against the base URL. Every call is suspend and returns Response, so a non-2xx status such as a
 * 429 comes back as a value for the caller to inspect. Only transport failures are thrown.
 */
internal interface VerificationApi {

    /**
     * This is the only call whose response body is parsed. Its JSON goes into
     * InitSessionResponseDto, and keys it does not know are ignored.
     */
    @POST("init-session")
    suspend fun initSession(
        @Header("Authorization") authorization: String,
        @Header("X-Correlation-Id") correlationId: String,
        @Header("X-Tech-User-Id") techUserId: String,
        @Header("X-Sdk-Platform") sdkPlatform: String,
        @Header("X-Sdk-Version") sdkVersion: String,
        @Body request: InitSessionRequestDto,
    ): Response<InitSessionResponseDto>

    /**
     * Response<Unit> means only the status matters and any body is discarded. The request carries
     * the frame that JpegCompressor turned into a single line of Base64.
     */
    @POST("capture-image")
    suspend fun captureImage(
        @Header("Authorization") authorization: String,
        @Header("X-Correlation-Id") correlationId: String,
        @Header("X-Verification-Session-Id") xVerificationSessionId: String,
        @Query("verificationSessionId") verificationSessionId: String,
        @Body request: CaptureImageRequestDto,
    ): Response<Unit>

    @POST("capture-video")
    suspend fun captureVideo(
        @Header("Authorization") authorization: String,
        @Header("X-Correlation-Id") correlationId: String,
        @Header("X-Verification-Session-Id") xVerificationSessionId: String,
        @Query("verificationSessionId") verificationSessionId: String,
        @Body request: CaptureVideoRequestDto,
    ): Response<Unit>

    /**
     * In every flow the tests record, verify is the last call. It follows capture-image, or comes
     * straight after init-session when the session runs face liveness.
     */
    @POST("verify")
    suspend fun verify(
        @Header("Authorization") authorization: String,
        @Header("X-Correlation-Id") correlationId: String,
        @Header("X-Verification-Session-Id") xVerificationSessionId: String,
        @Query("verificationSessionId") verificationSessionId: String,
        @Body request: VerifyRequestDto,
    ): Response<Unit>
}

/*
 * Implements the verification repository on top of VerificationApi. Each call sends the access
 * token as a bearer header, the correlation id and, after init, the account hash as the session
 * header. Every non-success HTTP response goes through throwForStatus, which turns it into a
 * domain exception. initSession returns the mapped session, while the capture and verify calls
 * return nothing and only throw on failure.
 */
package ai.solroria.verifeye.data.repository

import ai.solroria.verifeye.VerifeyeBuild
import ai.solroria.verifeye.data.remote.VerificationApi
import ai.solroria.verifeye.data.remote.dto.CaptureImageRequestDto
import ai.solroria.verifeye.data.remote.dto.CaptureVideoRequestDto
import ai.solroria.verifeye.data.remote.dto.InitSessionRequestDto
import ai.solroria.verifeye.data.remote.dto.VerifyRequestDto
import ai.solroria.verifeye.data.remote.mapper.toDomain
import ai.solroria.verifeye.domain.error.PermanentSessionException
import ai.solroria.verifeye.domain.error.ServerBusyException
import ai.solroria.verifeye.domain.error.VerificationServiceException
import ai.solroria.verifeye.domain.model.InitSessionParams
import ai.solroria.verifeye.domain.model.SessionContext
import ai.solroria.verifeye.domain.model.VerificationSession
import ai.solroria.verifeye.domain.repository.VerificationRepository
import ai.solroria.verifeye.util.VerifeyeLog
import retrofit2.Response

internal class VerificationRepositoryImpl(
    private val api: VerificationApi
) : VerificationRepository {

    override suspend fun initSession(params: InitSessionParams): VerificationSession {
        VerifeyeLog.d(
            "POST init-session: sessionId=${params.verificationSessionId}, " +
                "headless=${params.isHeadless}"
        )
        // The platform and version headers are fixed strings. A successful response with no body
        // still fails, with VerificationServiceException.
        val body = api.initSession(
            authorization = params.accessToken.bearer(),
            correlationId = params.correlationId,
            techUserId = params.techUserId,
            sdkPlatform = "android-sdk",
            sdkVersion = VerifeyeBuild.SDK_VERSION,
            request = InitSessionRequestDto(
                verificationSessionId = params.verificationSessionId,
                localTime = params.localTimeIso,
                isHeadless = params.isHeadless
            )
        ).bodyOrThrow("An error occurred during initializing the session!")
        return body.toDomain()
    }

    override suspend fun captureImage(context: SessionContext, base64Image: String) {
        // The logged size is the length of the Base64 string, counted in characters.
        VerifeyeLog.d(
            "POST capture-image: sessionId=${context.verificationSessionId}, " +
                "bytes=${base64Image.length}"
        )
        // The account hash goes into the xVerificationSessionId argument, while the real session
        // id is passed both on its own and inside the request body.
        val response = api.captureImage(
            authorization = context.accessToken.bearer(),
            correlationId = context.correlationId,
            xVerificationSessionId = context.accountHash,
            verificationSessionId = context.verificationSessionId,
            request = CaptureImageRequestDto(
                verificationSessionId = context.verificationSessionId,
                base64Image = base64Image
            )
        )
        response.throwIfNotSuccessful("An error occurred during capturing image!")
    }

    override suspend fun captureVideo(
        context: SessionContext,
        base64Video: String,
        cryptoChain: List<String>,
        mimeType: String
    ) {
        // The video, its crypto chain and its MIME type are forwarded unchanged.
        val response = api.captureVideo(
            authorization = context.accessToken.bearer(),
            correlationId = context.correlationId,
            xVerificationSessionId = context.accountHash,
            verificationSessionId = context.verificationSessionId,
            request = CaptureVideoRequestDto(
                verificationSessionId = context.verificationSessionId,
                base64Video = base64Video,
                cryptoChain = cryptoChain,
                mimeType = mimeType
            )
        )
        response.throwIfNotSuccessful("An error occurred during capturing video!")
    }

    /**
     * failedReason may be null, and it is passed through to the request as is.
     */
    override suspend fun verify(context: SessionContext, failedReason: String?) {
        VerifeyeLog.d("POST verify: sessionId=${context.verificationSessionId}, failedReason=$failedReason")
        val response = api.verify(
            authorization = context.accessToken.bearer(),
            correlationId = context.correlationId,
            xVerificationSessionId = context.accountHash,
            verificationSessionId = context.verificationSessionId,
            request = VerifyRequestDto(
                verificationSessionId = context.verificationSessionId,
                failedReason = failedReason
            )
        )
        response.throwIfNotSuccessful("Verification failed")
    }

    /**
     * Builds the header value from the token, so a token "abc" becomes "Bearer abc".
     */
    private fun String.bearer(): String = "Bearer $this"

    /**
     * Because throwForStatus returns Nothing, the non-success path needs no return value here.
     */
    private fun <T> Response<T>.bodyOrThrow(defaultMessage: String): T {
        if (isSuccessful) {
            return body() ?: throw VerificationServiceException(defaultMessage)
        }
        throwForStatus(defaultMessage)
    }

    /**
     * On success the Unit body is ignored; only the status code matters.
     */
    private fun Response<Unit>.throwIfNotSuccessful(defaultMessage: String) {
        if (!isSuccessful) {
            throwForStatus(defaultMessage)
        }
    }

    // 429 means the server is busy, other 4xx codes end the session, anything else is a service error
    private fun Response<*>.throwForStatus(defaultMessage: String): Nothing {
        // Reading the error body is wrapped so that a read failure falls back to the default
        // message. A blank body also becomes null and falls back the same way.
        val serverMessage = runCatching {
            errorBody()?.string()?.trim()?.takeIf { it.isNotBlank() }
        }.getOrNull()
        val httpCode = code()
        VerifeyeLog.w("http $httpCode: ${serverMessage ?: defaultMessage}")
        // 429 is checked before the 4xx range, because otherwise it would end the session. For
        // example, 404 gives PermanentSessionException carrying 404, while 500, or any non-4xx
        // code, gives VerificationServiceException.
        when {
            httpCode == 429 -> throw ServerBusyException()
            httpCode in 400..499 -> throw PermanentSessionException(serverMessage ?: defaultMessage, httpCode)
            else -> throw VerificationServiceException(serverMessage ?: defaultMessage)
        }
    }
}

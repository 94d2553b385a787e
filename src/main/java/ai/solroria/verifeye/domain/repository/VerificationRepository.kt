/*
 * Declares the suspending operations behind a verification: initSession builds a
 * VerificationSession from InitSessionParams, and the image capture, video capture and verify
 * calls each take a SessionContext and return nothing.
 */
package ai.solroria.verifeye.domain.repository

import ai.solroria.verifeye.domain.model.InitSessionParams
import ai.solroria.verifeye.domain.model.SessionContext
import ai.solroria.verifeye.domain.model.VerificationSession

interface VerificationRepository {
    suspend fun initSession(params: InitSessionParams): VerificationSession
    suspend fun captureImage(context: SessionContext, base64Image: String)
    suspend fun captureVideo(
        context: SessionContext,
        base64Video: String,
        cryptoChain: List<String>,
        mimeType: String,
    )
    suspend fun verify(context: SessionContext, failedReason: String?)
}

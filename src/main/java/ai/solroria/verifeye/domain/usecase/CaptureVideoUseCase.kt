/*
 * Passes a base64 video, its cryptoChain list and MIME type to the repository unchanged, inside
 * retryOnServerBusy with default arguments, which alone decides any repeats.
 */
package ai.solroria.verifeye.domain.usecase

import ai.solroria.verifeye.domain.model.SessionContext
import ai.solroria.verifeye.domain.repository.VerificationRepository
import ai.solroria.verifeye.domain.util.retryOnServerBusy

class CaptureVideoUseCase(private val repository: VerificationRepository) {
    suspend operator fun invoke(
        context: SessionContext,
        base64Video: String,
        cryptoChain: List<String>,
        mimeType: String,
    ) {
        retryOnServerBusy {
            repository.captureVideo(context, base64Video, cryptoChain, mimeType)
        }
    }
}

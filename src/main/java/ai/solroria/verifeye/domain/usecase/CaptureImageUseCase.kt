/*
 * Forwards a base64 image to the repository, running the call inside retryOnServerBusy with its
 * default arguments, so that helper decides any repeat attempts.
 */
package ai.solroria.verifeye.domain.usecase

import ai.solroria.verifeye.domain.model.SessionContext
import ai.solroria.verifeye.domain.repository.VerificationRepository
import ai.solroria.verifeye.domain.util.retryOnServerBusy

class CaptureImageUseCase(private val repository: VerificationRepository) {
    suspend operator fun invoke(context: SessionContext, base64Image: String) {
        retryOnServerBusy {
            repository.captureImage(context, base64Image)
        }
    }
}

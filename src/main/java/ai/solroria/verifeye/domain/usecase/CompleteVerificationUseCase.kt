/*
 * Calls repository.verify with a nullable failedReason inside retryOnServerBusy.
 */
package ai.solroria.verifeye.domain.usecase

import ai.solroria.verifeye.domain.model.SessionContext
import ai.solroria.verifeye.domain.repository.VerificationRepository
import ai.solroria.verifeye.domain.util.retryOnServerBusy

class CompleteVerificationUseCase(private val repository: VerificationRepository) {
    suspend operator fun invoke(
        context: SessionContext,
        failedReason: String?,
        onRetry: (Int) -> Unit = {},
        onWait: (Int, Int) -> Unit = { _, _ -> },
    ) {
        // Unlike the capture use cases, this forwards the caller's onRetry and onWait; both
        // default to no-ops, so callers may omit them.
        retryOnServerBusy(onRetry = onRetry, onWait = onWait) {
            repository.verify(context, failedReason)
        }
    }
}

/*
 * Starts a verification session by calling the repository inside retryOnServerBusy. A busy server
 * is retried with backoff, and the two callbacks report progress.
 */
package ai.solroria.verifeye.domain.usecase

import ai.solroria.verifeye.domain.model.InitSessionParams
import ai.solroria.verifeye.domain.model.VerificationSession
import ai.solroria.verifeye.domain.repository.VerificationRepository
import ai.solroria.verifeye.domain.util.retryOnServerBusy

class InitSessionUseCase(
    private val repository: VerificationRepository,
) {
    /**
     * The callbacks are passed straight to retryOnServerBusy and default to no-ops.
     */
    suspend operator fun invoke(
        params: InitSessionParams,
        onRetry: (attempt: Int) -> Unit = {},
        onWait: (attempt: Int, secondsLeft: Int) -> Unit = { _, _ -> },
    ): VerificationSession = retryOnServerBusy(
        onRetry = onRetry,
        onWait = onWait,
    ) {
        repository.initSession(params)
    }
}

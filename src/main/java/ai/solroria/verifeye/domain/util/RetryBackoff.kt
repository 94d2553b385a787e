/*
 * Runs a suspending block and retries it while the server reports busy. Between retries it waits
 * in one-second steps and reports each step, so callers can show a countdown.
 */
package ai.solroria.verifeye.domain.util

import ai.solroria.verifeye.domain.error.RetryLimitExceededException
import ai.solroria.verifeye.domain.error.ServerBusyException

import kotlinx.coroutines.delay

/**
 * Repeats [block] on [ServerBusyException] with exponential backoff (1s, 2s, 4s, 8s, …),
 * up to [maxRetries] retries. Throws [RetryLimitExceededException] when the limit is hit.
 * Any other exception propagates immediately.
 */
suspend fun <T> retryOnServerBusy(
    initialDelayMs: Long = 1_000L,
    maxRetries: Int = 4,
    onRetry: (attempt: Int) -> Unit = {},
    onWait: (attempt: Int, secondsLeft: Int) -> Unit = { _, _ -> },
    block: suspend () -> T,
): T {
    var delayMs = initialDelayMs
    // Numbers the retry about to happen, starting at 1. With maxRetries 4, block runs at most five
    // times.
    var attempt = 1
    while (true) {
        try {
            return block()
        } catch (e: ServerBusyException) {
            // The fifth busy failure has attempt 5, which is greater than 4, so it throws instead
            // of waiting.
            if (attempt > maxRetries) {
                throw RetryLimitExceededException("Retry limit exceeded after $maxRetries retries")
            }
            onRetry(attempt)
            // Whole seconds, never less than one. For example, an initialDelayMs of 500 still
            // waits 1 second.
            var remaining = (delayMs / 1_000L).toInt().coerceAtLeast(1)
            while (remaining > 0) {
                onWait(attempt, remaining)
                delay(1_000L)
                remaining--
            }
            // The wait doubles after each retry, so the defaults give 1, 2, 4 and 8 seconds.
            delayMs *= 2
            attempt++
        }
    }
}

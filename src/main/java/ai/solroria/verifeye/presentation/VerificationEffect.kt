package ai.solroria.verifeye.presentation

import ai.solroria.verifeye.VerifyServiceOperation

/** One-shot side effects of the verification flow. */
internal sealed interface VerificationEffect {

    /** A verification round has finished; [sessionId] identifies the round. */
    data class Completed(val sessionId: String) : VerificationEffect

    /** A backend call failed, with its [operation] context. */
    data class ServiceError(val operation: VerifyServiceOperation) : VerificationEffect
}

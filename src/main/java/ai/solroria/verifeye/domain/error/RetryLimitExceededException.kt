/*
 * A VerifeyeException subtype that carries only an optional, nullable message.
 */
package ai.solroria.verifeye.domain.error

class RetryLimitExceededException(message: String?) : VerifeyeException(message) {
}

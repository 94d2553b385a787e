/*
 * A VerifeyeException subtype that holds only a nullable message and adds no fields.
 */
package ai.solroria.verifeye.domain.error

class VerificationServiceException(message: String?) : VerifeyeException(message) {
}

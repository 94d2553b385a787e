/*
 * A VerifeyeException subtype that pairs an optional message with an integer status code.
 */
package ai.solroria.verifeye.domain.error

class PermanentSessionException(message: String?, val statusCode: Int) : VerifeyeException(message) {
}

/*
 * Sealed base of these errors, so a `when` over its subclasses can be exhaustive.
 */
package ai.solroria.verifeye.domain.error

sealed class VerifeyeException(message: String?) : Exception(message) {

}

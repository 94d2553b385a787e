/*
 * A VerifeyeException subtype with a fixed message, so it takes no constructor arguments.
 */
package ai.solroria.verifeye.domain.error

class ServerBusyException : VerifeyeException("Service is currently busy. Please try again later.") {

}

/*
 * Three liveness levels whose declaration order fixes their ordinals, with ADVANCED at 0.
 */
package ai.solroria.verifeye.domain.model

enum class LivenessMode {
    ADVANCED,
    BASIC,
    DISABLED
}

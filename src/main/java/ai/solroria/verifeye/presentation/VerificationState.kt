package ai.solroria.verifeye.presentation

/** State of the verification flow: the current screen and an optional retry message. */
data class VerificationState(
    val screen: Screen = Screen.Loading,
    val retryMessage: String? = null,
)

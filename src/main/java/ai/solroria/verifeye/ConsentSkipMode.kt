package ai.solroria.verifeye

/**
 * Controls when the consent form is skipped.
 */
enum class ConsentSkipMode(val raw: String) {
    /** Skip consent form when camera permission is already granted. */
    SkipIfCameraGranted("1"),

    /** Always skip the consent form. */
    AlwaysSkip("2");
}

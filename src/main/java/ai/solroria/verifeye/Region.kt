package ai.solroria.verifeye

/** The service region. */
enum class Region { EU, US }

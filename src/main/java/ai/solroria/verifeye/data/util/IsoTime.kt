/*
 * The device's current local time as ISO-8601 with its offset, e.g. 2026-12-16T10:15:30.123+01:00.
 */
package ai.solroria.verifeye.data.util

import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

internal object IsoTime {
    fun now(): String = OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
}

/*
 * Keeps one technical user id per app install: a random UUID made on first use and stored in the
 * app's private SharedPreferences, so later sessions send the same id.
 */
package ai.solroria.verifeye.data.local

import android.content.Context
import java.util.UUID

internal object TechUserId {
    private const val PREFS = "ai.solroria.verifeye"
    private const val KEY = "tech_user_id"

    @Synchronized
    fun getOrCreate(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString(KEY, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY, it).apply()
        }
    }
}

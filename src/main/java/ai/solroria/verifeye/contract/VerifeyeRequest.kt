package ai.solroria.verifeye.contract

import ai.solroria.verifeye.ConsentSkipMode
import ai.solroria.verifeye.Region
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Input for launching [VerifeyeActivity].
 */
@Parcelize
data class VerifeyeRequest(
    val sessionId: String,
    val accessToken: String,
    val region: Region = Region.EU,
    val consentSkipMode: ConsentSkipMode? = null,
    val headless: Boolean = false,
    val showVerificationSessionId: Boolean = false,
    val apiBaseUrlOverride: String? = null,
) : Parcelable

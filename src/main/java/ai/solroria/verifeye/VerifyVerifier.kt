/*
 * Builds a verification view model for one session and shows it either as the verification screen
 * or through the headless runner. The API configuration comes from the region unless a non-blank
 * base URL override is given, and the session data is wrapped in a verification input; both are
 * handed to the resolver's factory. The view model's one-off effects are turned into the caller's
 * callbacks, while its state drives the UI. User events from either UI go back through the view
 * model's process method.
 */
package ai.solroria.verifeye

import ai.solroria.verifeye.di.VerifeyeResolver
import ai.solroria.verifeye.domain.config.DefaultConfig
import ai.solroria.verifeye.presentation.VerificationEffect
import ai.solroria.verifeye.presentation.VerificationInput
import ai.solroria.verifeye.presentation.VerificationViewModel
import ai.solroria.verifeye.presentation.ui.HeadlessRunner
import ai.solroria.verifeye.presentation.ui.LocalSessionFooter
import ai.solroria.verifeye.presentation.ui.VerificationScreen
import ai.solroria.verifeye.presentation.ui.LexendDeca
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Runs the verification flow for a session and fires onVerificationCompleted with the session ID
 * once it completes.
 *
 * Place it as a regular view:
 *
 * ```
 * VerifyVerifier(
 *   sessionId = sessionId,
 *   accessToken = accessToken,
 * ) { sessionId ->
 *   // verification complete
 * }
 * ```
 *
 * @param onServiceError called with the failed operation when the flow reports a service error.
 *   `null` (default) = the caller is not notified.
 * @param region selects the production configuration. Default [Region.EU].
 * @param consentSkipMode passed to the verification flow to control the consent screen. Default
 *   `null`.
 * @param headless runs the flow through the headless runner instead of the verification screen.
 *   Default `false`.
 * @param headlessCallbacks optional callbacks for the headless runner. Ignored when [headless] is
 *   `false`.
 * @param showVerificationSessionId when `true`, the verification `sessionId` is provided as the
 *   session footer. Default `false`.
 * @param apiBaseUrlOverride when non-blank, overrides the `region`-derived production base URL;
 *   `region` is ignored while this is set. Default `null` (use `region`).
 */
@Composable
public fun VerifyVerifier(
    sessionId: String,
    accessToken: String,
    onVerificationCompleted: (sessionId: String) -> Unit,
    region: Region = Region.EU,
    onServiceError: ((VerifyServiceOperation) -> Unit)? = null,
    consentSkipMode: ConsentSkipMode? = null,
    headless: Boolean = false,
    headlessCallbacks: HeadlessCallbacks? = null,
    showVerificationSessionId: Boolean = false,
    apiBaseUrlOverride: String? = null,
) {
    // The factory receives the application context, not the hosting activity's context.
    val appContext = LocalContext.current.applicationContext

    val config =
        remember(region, apiBaseUrlOverride) {
            // A blank override counts as absent, so "  " still selects the production config for
            // the region.
            if (apiBaseUrlOverride.isNullOrBlank()) {
                DefaultConfig.production(region)
            } else {
                DefaultConfig.custom(apiBaseUrlOverride)
            }
        }
    // A new input is built only when one of these four values changes.
    val input =
        remember(sessionId, accessToken, consentSkipMode, headless) {
            VerificationInput(sessionId, accessToken, consentSkipMode, headless)
        }
    val factory = VerifeyeResolver.viewModelFactory(appContext, config, input)
    // Keyed by sessionId: the factory only runs when no model with that key exists in the store
    // yet, so changing the token, consent mode or headless flag for the same session keeps the
    // model built from the first input.
    val viewModel = viewModel<VerificationViewModel>(key = sessionId, factory = factory)

    // Collection restarts only when a different view model instance is returned.
    LaunchedEffect(viewModel) {
        viewModel.effects.collect { effect ->
            when (effect) {
                is VerificationEffect.Completed -> onVerificationCompleted(effect.sessionId)
                is VerificationEffect.ServiceError -> onServiceError?.invoke(effect.operation)
            }
        }
    }

    val state by viewModel.state.collectAsState()
    // A null footer means no session ID is shown.
    val footer = if (showVerificationSessionId) sessionId else null
    // Only the font family is overridden; the rest of the inherited text style is kept for all
    // text below.
    CompositionLocalProvider(
        LocalSessionFooter provides footer,
        LocalTextStyle provides
            LocalTextStyle.current.copy(fontFamily = LexendDeca),
    ) {
        if (headless) {
            HeadlessRunner(state, headlessCallbacks, viewModel::process)
        } else {
            VerificationScreen(state, viewModel::process)
        }
    }
}

/*
 * Wires the verification screen's dependencies into a ViewModelProvider.Factory. The factory can
 * only create VerificationViewModel. Each creation builds one network-backed repository from
 * config and hands it to four use cases. It also supplies fresh identifiers, clocks and a live
 * camera-permission check. The lambda captures appContext, config and input, and every ViewModel
 * the factory creates reuses them.
 */
package ai.solroria.verifeye.di

import ai.solroria.verifeye.data.analytics.KinesisAnalytics
import ai.solroria.verifeye.data.local.TechUserId
import ai.solroria.verifeye.data.remote.NetworkClient
import ai.solroria.verifeye.data.repository.VerificationRepositoryImpl
import ai.solroria.verifeye.data.util.IsoTime
import ai.solroria.verifeye.domain.config.VerifeyeConfig
import ai.solroria.verifeye.domain.usecase.CaptureImageUseCase
import ai.solroria.verifeye.domain.usecase.CaptureVideoUseCase
import ai.solroria.verifeye.domain.usecase.CompleteVerificationUseCase
import ai.solroria.verifeye.domain.usecase.InitSessionUseCase
import ai.solroria.verifeye.presentation.CameraPermissionChecker
import ai.solroria.verifeye.presentation.VerificationInput
import ai.solroria.verifeye.presentation.VerificationViewModel
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import java.util.UUID

/**
 * Composition root.
 *
 * Builds a [VerificationViewModel] through `lifecycle-viewmodel`'s
 * [InitializerViewModelFactoryBuilder]. The factory lambda keeps a non-null
 * caller app Context for the camera-permission check and the technical user id.
 *
 * Per-call fresh state: correlationId, technical user id, and Android version
 * are computed here; analytics is always a [KinesisAnalytics].
 */
object VerifeyeResolver {

    /** Non-null Context in for the camera-permission bridge. */
    internal fun viewModelFactory(
        appContext: Context,
        config: VerifeyeConfig,
        input: VerificationInput,
    ): ViewModelProvider.Factory = InitializerViewModelFactoryBuilder().apply {
        // The body runs on every create call for VerificationViewModel, so each created instance
        // gets its own network client, repository, correlation id and analytics object.
        addInitializer(VerificationViewModel::class) {
            // One repository is shared by all four use cases, so their calls go through the same
            // NetworkClient built from config.apiBaseUrl().
            val repository = VerificationRepositoryImpl(
                api = NetworkClient.create(config.apiBaseUrl()),
            )
            // The correlationId is a random UUID with its dashes removed, leaving 32 hex
            // characters. A null Build.VERSION.RELEASE becomes an empty string. nowIso is a
            // lambda, so each call reads the current time. timeProvider converts the boot-relative
            // clock to fractional milliseconds, e.g. 2_500_000 ns gives 2.5 ms, and wall-clock
            // changes do not affect it.
            VerificationViewModel(
                input = input,
                initSession = InitSessionUseCase(repository),
                completeVerification = CompleteVerificationUseCase(repository),
                captureImage = CaptureImageUseCase(repository),
                captureVideo = CaptureVideoUseCase(repository),
                permissionChecker = cameraPermissionChecker(appContext),
                correlationId = UUID.randomUUID().toString().replace("-", ""),
                techUserId = TechUserId.getOrCreate(appContext),
                osVersion = Build.VERSION.RELEASE ?: "",
                nowIso = { IsoTime.now() },
                analytics = KinesisAnalytics(),
                clock = { SystemClock.elapsedRealtimeNanos() / 1_000_000.0 },
            )
        }
    }.build()

    /**
     * CameraPermissionChecker is built by SAM conversion of the lambda, which queries the system
     * each time it is invoked, so a grant made after the ViewModel exists is still seen.
     */
    private fun cameraPermissionChecker(appContext: Context): CameraPermissionChecker =
        CameraPermissionChecker {
            // Any result other than PERMISSION_GRANTED, including a denial, yields false.
            ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.CAMERA,
            ) == PackageManager.PERMISSION_GRANTED
        }
}

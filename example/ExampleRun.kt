/*
 * Runs the example host under Robolectric, its host here (README: "Example"). It starts the
 * stand-in service with one session, points the stand-in camera at stubs/camera/face.png and the
 * Kinesis stand-in at the service, and, as the system would, starts the activity that the host
 * asked for and hands its result back.
 */
package ai.solroria.verifeye.example

import ai.solroria.verifeye.contract.VerifeyeActivity
import ai.solroria.verifeye.stubs.camera.FakeFrontCamera
import ai.solroria.verifeye.stubs.service.StandInService
import android.Manifest
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.amazonaws.services.kinesis.AmazonKinesisClient
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() = StandInService(listOf("demo-session:demo-token:none")).use { service ->
        System.setProperty(FakeFrontCamera.FRAMES_PROPERTY, "stubs/camera/face.png")
        System.setProperty(AmazonKinesisClient.ENDPOINT_PROPERTY, service.kinesisEndpoint)
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.CAMERA)

        val launch = Intent(ApplicationProvider.getApplicationContext(), ExampleHostActivity::class.java)
            .putExtra(ExampleHostActivity.EXTRA_SESSION_ID, "demo-session")
            .putExtra(ExampleHostActivity.EXTRA_ACCESS_TOKEN, "demo-token")
            .putExtra(ExampleHostActivity.EXTRA_SERVICE_URL, service.url)
        val host = Robolectric.buildActivity(ExampleHostActivity::class.java, launch).setup().get()
        val asked = shadowOf(host).nextStartedActivityForResult
        val sdk = Robolectric.buildActivity(VerifeyeActivity::class.java, asked.intent).setup().get()
        val end = System.currentTimeMillis() + 30_000
        while (!sdk.isFinishing) {
            check(System.currentTimeMillis() < end) { "the SDK did not finish; service calls: ${service.calls}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(25)
        }
        shadowOf(host).receiveResult(asked.intent, shadowOf(sdk).resultCode, shadowOf(sdk).resultIntent)
        check(host.isFinishing) { "the host got no result" }
    }
}

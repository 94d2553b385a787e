/*
 * Runs data-layer pieces against real local services under Robolectric. The repository talks HTTP
 * to an in-process server that logs each request, and the Kinesis analytics client sends to a
 * StandInService endpoint. The face detector and the JPEG compressor read PNG frames from the
 * stubs/camera folder. The HTTP test changes one shared status variable between calls, so the same
 * handler checks how each call maps its errors.
 */
package ai.solroria.verifeye.data

import ai.solroria.verifeye.data.analytics.KinesisAnalytics
import ai.solroria.verifeye.data.camera.JpegCompressor
import ai.solroria.verifeye.data.camera.MediaPipeFaceDetector
import ai.solroria.verifeye.data.remote.NetworkClient
import ai.solroria.verifeye.data.repository.VerificationRepositoryImpl
import ai.solroria.verifeye.domain.error.PermanentSessionException
import ai.solroria.verifeye.domain.error.ServerBusyException
import ai.solroria.verifeye.domain.error.VerificationServiceException
import ai.solroria.verifeye.domain.model.InitSessionParams
import ai.solroria.verifeye.domain.model.KinesisCredentials
import ai.solroria.verifeye.domain.model.SessionContext
import ai.solroria.verifeye.stubs.service.StandInService
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.amazonaws.services.kinesis.AmazonKinesisClient
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {

    @Test
    fun repositorySendsItsCallsAndMapsTheStatus() {
        // The handler reads this when each request arrives, so changing it between calls affects
        // only the next response.
        var status = 200
        val seen = mutableListOf<String>()
        // Port 0 lets the system pick a free loopback port, and the repository is pointed at it
        // through server.address.port.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Every path lands here. Each request is logged as its URI, the listed headers that are
        // present and the raw body; mapNotNull drops headers that are absent.
        server.createContext("/") { exchange ->
            val headers = listOf("Authorization", "X-Correlation-Id", "X-Tech-User-Id", "X-Sdk-Platform", "X-Verification-Session-Id")
                .mapNotNull { h -> exchange.requestHeaders.getFirst(h)?.let { "$h=$it" } }
            seen += "${exchange.requestURI} $headers ${exchange.requestBody.readBytes().decodeToString()}"
            // A 404 answers with a plain-text body so the test can see that text come back as the
            // exception message. Other statuses send JSON with an extra unknown field, which
            // initSession has to accept for the v1 assertion to pass.
            val body = if (status == 404) "gone".toByteArray() else "{\"verificationSessionId\":\"v1\",\"extra\":1}".toByteArray()
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // The base URL carries an /api path, and the logged URIs show it kept in front of each
        // endpoint.
        val repository = VerificationRepositoryImpl(NetworkClient.create("http://127.0.0.1:${server.address.port}/api"))
        // Of these values, "token" comes back as the Bearer header, "hash" as
        // X-Verification-Session-Id and "corr" as X-Correlation-Id.
        val context = SessionContext("v1", "token", "hash", "corr")
        runBlocking {
            assertEquals("v1", repository.initSession(InitSessionParams("v1", "token", "corr", "tech", "now", true)).verificationSessionId)
            repository.captureImage(context, "aW1n")
            // init-session puts the session id, local time and headless flag in the JSON body and
            // the identity in headers. capture-image adds the session id as a query parameter and
            // sends the hash header instead of the tech user and platform headers.
            assertEquals(
                listOf(
                    "/api/init-session [Authorization=Bearer token, X-Correlation-Id=corr, X-Tech-User-Id=tech, X-Sdk-Platform=android-sdk] " +
                        "{\"verificationSessionId\":\"v1\",\"localTime\":\"now\",\"isHeadless\":true}",
                    "/api/capture-image?verificationSessionId=v1 [Authorization=Bearer token, X-Correlation-Id=corr, X-Verification-Session-Id=hash] " +
                        "{\"verificationSessionId\":\"v1\",\"base64Image\":\"aW1n\"}",
                ),
                seen,
            )
            status = 429
            // The comparison is on the exact class, so a 429 from verify has to surface as
            // ServerBusyException itself, not as a subclass or a wrapper.
            assertEquals(ServerBusyException::class, runCatching { repository.verify(context, null) }.exceptionOrNull()!!::class)
            status = 404
            val gone = runCatching { repository.captureVideo(context, "dg==", listOf("a", "b"), "video/mp4") }.exceptionOrNull()
            // The 404 response body becomes the message, and the HTTP status is kept as
            // statusCode.
            assertEquals("gone" to 404, (gone as PermanentSessionException).message to gone.statusCode)
            status = 500
            val failed = runCatching { repository.initSession(InitSessionParams("v1", "token", "corr", "tech", "now", false)) }
            // A 500 maps to the general service exception, not to the busy or the permanent one.
            assertEquals(VerificationServiceException::class, failed.exceptionOrNull()!!::class)
        }
        server.stop(0)
    }

    @Test
    fun kinesisAnalyticsBuffersUntilConfiguredThenSendsInOrder() {
        // The service collects every record put to its stream. The Kinesis endpoint system
        // property is pointed at it before KinesisAnalytics is created.
        StandInService(emptyList()).use { service ->
            System.setProperty(AmazonKinesisClient.ENDPOINT_PROPERTY, service.kinesisEndpoint)
            val analytics = KinesisAnalytics()
            // These events are tracked before configure, and the final assertion expects them to
            // be sent first.
            analytics.track("PageLoaded", null)
            analytics.track("ConsentShown", "s1", mapOf("consentMode" to null))
            val credentials = KinesisCredentials(
                StandInService.STREAM, "key", "secret", "token", "eu-west-1", "later", "EU", "example.host", "2030-01-01T00:00:30Z",
            )
            // The record fields below come from these credentials: "EU" becomes region and
            // "example.host" becomes host. The correlation id passed here becomes pid.
            analytics.configure(credentials, "hash", "corr")
            analytics.track("Buffered", null)
            // Configuring and then tracking one more event still sends nothing within 300 ms.
            // Records appear only after SessionInitialized is tracked.
            Thread.sleep(300)
            assertTrue(service.records.isEmpty())
            analytics.track("SessionInitialized", "v1", mapOf("duration" to 12.5))
            val end = System.currentTimeMillis() + 5_000
            // Polls for up to 5 s until all four records have arrived, because sending does not
            // finish before track returns.
            while (service.records.size < 4 && System.currentTimeMillis() < end) Thread.sleep(20)
            val records = service.records.map { it.toString() }
            // Records keep tracking order, buffered events included. The type values are JSON
            // strings, hence the quote trim.
            assertEquals(listOf("PageLoaded", "ConsentShown", "Buffered", "SessionInitialized"), service.records.map { it["type"].toString().trim('"') })
            // ConsentShown is the second event, so it carries sequence_number 2, and its null arg
            // is kept as null. Its source_id is v1 even though it was tracked with s1.
            assertTrue(records[1], records[1].contains("\"sequence_number\":2,\"args\":{\"consentMode\":null},\"source_id\":\"v1\"," +
                "\"account_hash\":\"hash\",\"region\":\"EU\",\"host\":\"example.host\",\"pid\":\"corr\""))
            // The timestamp carries the date of the credentials' last value
            // (2030-01-01T00:00:30Z), not the device clock. It is checked only down to the minute.
            assertTrue(records[0], records[0].contains("\"absolute_utc_time\":\"2030-01-01T00:00:"))
        }
    }

    @Test
    fun faceFramesScoreFlatOnesDoNotAndJpegKeepsTheSize() {
        // Paths are relative to the test's working directory, and each PNG is decoded into a
        // Bitmap.
        fun frame(name: String) = File("stubs/camera/$name.png").readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        val detector = MediaPipeFaceDetector(ApplicationProvider.getApplicationContext())
        // A frame with a face must score at least 0.9. A flat frame yields null, not a low score.
        assertTrue(detector.detectConfidence(frame("face"))!! >= 0.9f)
        assertNull(detector.detectConfidence(frame("flat")))
        detector.close()

        // The compressor returns Base64 text. It is decoded without line wrapping and then as a
        // bitmap, whose size must come out at 640x480.
        val jpeg = Base64.decode(JpegCompressor.toBase64(frame("face")), Base64.NO_WRAP)
        val decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals(640 to 480, decoded.width to decoded.height)
    }
}

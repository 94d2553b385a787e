/*
 * Checks domain rules without an Android runtime. It covers busy-retry backoff in coroutine
 * virtual time and stats timers and aggregation with an injected clock and a capturing Analytics.
 * It also covers DTO-to-domain mapping of the liveness mode, base URL selection, the best-face
 * time window and the hash chain over frames. Each test builds its own objects, so no state
 * carries from one test to another.
 */
package ai.solroria.verifeye.domain

import ai.solroria.verifeye.Region
import ai.solroria.verifeye.data.remote.dto.InitSessionResponseDto
import ai.solroria.verifeye.data.remote.dto.LivenessCheckConfigDto
import ai.solroria.verifeye.data.remote.mapper.toDomain
import ai.solroria.verifeye.domain.analytics.Analytics
import ai.solroria.verifeye.domain.analytics.StatsService
import ai.solroria.verifeye.domain.camera.BestFaceSelector
import ai.solroria.verifeye.domain.camera.CryptoChainHasher
import ai.solroria.verifeye.domain.camera.FaceSelection
import ai.solroria.verifeye.domain.config.DefaultConfig
import ai.solroria.verifeye.domain.error.RetryLimitExceededException
import ai.solroria.verifeye.domain.error.ServerBusyException
import ai.solroria.verifeye.domain.model.KinesisCredentials
import ai.solroria.verifeye.domain.model.LivenessMode
import ai.solroria.verifeye.domain.util.retryOnServerBusy
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test

class DomainRulesTest {

    @Test
    fun busyCallsBackOffInWholeSecondStepsUpToTheLimit() = runTest {
        val waits = mutableListOf<Pair<Int, Int>>()
        var calls = 0
        // onWait receives (attempt, seconds left) once per second of waiting. The block fails
        // three times with ServerBusyException and then returns "done".
        val result = retryOnServerBusy(onWait = { attempt, left -> waits += attempt to left }) {
            if (++calls <= 3) throw ServerBusyException() else "done"
        }
        assertEquals("done", result)
        // The waits are 1, 2 and 4 seconds for attempts 1 to 3, each counted down one second at a
        // time. That gives 1; 2,1; 4,3,2,1, which is seven entries.
        assertEquals(listOf(1 to 1, 2 to 2, 2 to 1, 3 to 4, 3 to 3, 3 to 2, 3 to 1), waits)
        // runTest skips the delays but its scheduler still counts them, so the 1 + 2 + 4 seconds
        // show up as exactly 7000 ms of virtual time.
        assertEquals(7_000L, testScheduler.currentTime)

        calls = 0
        // maxRetries = 2 means the first call plus two retries, three calls in all. After that the
        // error becomes RetryLimitExceededException rather than the busy exception.
        val limit = runCatching { retryOnServerBusy(maxRetries = 2) { calls++; throw ServerBusyException() } }
        assertEquals(RetryLimitExceededException::class, limit.exceptionOrNull()!!::class)
        assertEquals(3, calls)

        calls = 0
        // Any exception other than ServerBusyException is rethrown unchanged after one call, with
        // no waiting.
        val other = runCatching { retryOnServerBusy { calls++; throw IOException("down") } }
        assertEquals("down", other.exceptionOrNull()!!.message)
        assertEquals(1, calls)
    }

    @Test
    fun statsAggregateCheckpointAndKeepRecordedValues() {
        // This is the injected clock. Time passes for StatsService only when the test changes this
        // value.
        var now = 0.0
        val sent = mutableListOf<Map<String, Any?>>()
        val analytics = object : Analytics {
            override fun configure(credentials: KinesisCredentials, accountHash: String, correlationId: String) = Unit
            override fun track(event: String, sessionId: String?, payload: Map<String, Any?>) {
                assertEquals("StatsCollected" to "v1", event to sessionId)
                sent += payload
            }
        }
        // The last lambda supplies the session id that each checkpoint is tracked with, and the
        // capturing Analytics checks it is v1.
        val stats = StatsService({ now }, analytics) { "v1" }
        stats.startTimer(StatsService.CONSENT_DURATION)
        now = 1200.4
        // Stopping returns the elapsed time rounded, so 1200.4 gives 1200. By default it also
        // sends a StatsCollected checkpoint holding only that stat.
        assertEquals(1200L, stats.stopTimer(StatsService.CONSENT_DURATION))
        assertEquals(listOf(mapOf<String, Any?>("consentDuration" to 1200L)), sent)
        // Stopping a timer that was never started returns 0, and sendCheckpoint = false keeps it
        // from sending anything.
        assertEquals(0L, stats.stopTimer(StatsService.LIVENESS_DURATION, sendCheckpoint = false))
        stats.addStat(StatsService.INIT_DURATION, 300.6, sendCheckpoint = false)
        stats.addStat(StatsService.SESSION_DURATION, 5000.0, sendCheckpoint = false)
        // This call is ignored because SESSION_DURATION already holds 5000. Since nothing is
        // added, no checkpoint goes out even with the default sendCheckpoint, as the later size
        // check shows.
        stats.addStatIfMissing(StatsService.SESSION_DURATION, 9000.0)
        stats.addStatIfMissing(StatsService.PAGE_LOAD_DURATION, 100.0, sendCheckpoint = false)
        stats.aggregate()
        assertEquals(5000L, stats.get(StatsService.SESSION_DURATION))
        // 1200 is consent 1200 plus liveness 0.
        assertEquals(1200L, stats.get(StatsService.TOTAL_USER_INTERACTION_DURATION))
        // 1601 is page load 100 plus init 301 (300.6 rounded) plus interaction 1200. The 5000
        // session duration is not part of it.
        assertEquals(1601L, stats.get(StatsService.TOTAL_DURATION))
        // aggregate sends nothing itself, so the consent checkpoint is still the only payload.
        assertEquals(1, sent.size)
        stats.forceSendStats()
        // A forced send carries the whole current snapshot, not just the last stat.
        assertEquals(stats.snapshot(), sent.last())
        stats.reset()
        // After reset nothing is left to send, so a forced send adds no payload.
        stats.forceSendStats()
        assertEquals(2, sent.size)
    }

    @Test
    fun initResponseMapsToTheLivenessMode() {
        val config = LivenessCheckConfigDto("eu-west-1", "pool", "eu-central-1", "users", "client")
        fun mode(type: String?, cfg: LivenessCheckConfigDto? = null) = InitSessionResponseDto("v1", livenessCheckType = type, livenessCheckConfig = cfg).toDomain()
        // A config present in the response outweighs the type: "basic" with a config maps to
        // ADVANCED.
        assertEquals(LivenessMode.ADVANCED, mode("basic", config).livenessMode)
        // With a config, its region is carried over into the domain liveness config.
        assertEquals("eu-west-1", mode("advanced", config).livenessConfig!!.awsRegion)
        // The type is matched without regard to case, and the stored type comes back lowercased.
        assertEquals(LivenessMode.BASIC to "basic", mode("BASIC").let { it.livenessMode to it.livenessCheckType })
        assertEquals(LivenessMode.DISABLED, mode("none").livenessMode)
        // An unknown type and a missing type both map to DISABLED.
        assertEquals(LivenessMode.DISABLED, mode(null).livenessMode)
    }

    @Test
    fun regionPicksTheProductionUrlAndAnOverrideReplacesIt() {
        assertEquals("https://api-eu.example", DefaultConfig.production(Region.EU).apiBaseUrl())
        assertEquals("https://api-us.example", DefaultConfig.production(Region.US).apiBaseUrl())
        // A custom URL has its trailing slash removed, while production URLs are picked by region.
        assertEquals("http://127.0.0.1:8080", DefaultConfig.custom("http://127.0.0.1:8080/").apiBaseUrl())
    }

    @Test
    fun bestFaceSelectorAcceptsAtThresholdElseKeepsTheStrongestUntilTheWindowEnds() {
        val accepting = BestFaceSelector<String>(windowMs = 1000, confidenceThreshold = 0.9f)
        // A frame with no confidence, meaning no face, leaves the selection pending.
        assertEquals(FaceSelection.Pending, accepting.offer(0, null, "none"))
        // A confidence exactly equal to the threshold is enough to accept.
        assertEquals(FaceSelection.Accepted("sharp", 0.9f), accepting.offer(10, 0.9f, "sharp"))

        val timing = BestFaceSelector<String>(windowMs = 1000)
        timing.offer(0, 0.5f, "first")
        timing.offer(10, 0.5f, "tie")
        timing.offer(20, 0.3f, "weaker")
        // At 1000 ms, equal to windowMs, the window has ended, and the late frame is not taken
        // despite its 1f. Of the two 0.5f frames the first is kept, and the weaker 0.3f frame
        // never replaces it.
        assertEquals(FaceSelection.TimedOut("first", 0.5f), timing.offer(1000, 1f, "late"))
        // If no face was seen in the window, the timeout result carries nulls.
        assertEquals(FaceSelection.TimedOut(null, null), BestFaceSelector<String>(windowMs = 1000).offer(1000, null, "x"))
    }

    @Test
    fun cryptoChainLinksEachFrameToThePreviousHash() {
        // Builds SHA-256 over the parts in order and returns lowercase hex, two digits per byte.
        fun sha(vararg parts: ByteArray) = MessageDigest.getInstance("SHA-256")
            .apply { parts.forEach { update(it) } }.digest().joinToString("") { "%02x".format(it) }
        val hasher = CryptoChainHasher()
        val first = hasher.addFrame(1500, byteArrayOf(1, 2))
        val second = hasher.addFrame(1600, byteArrayOf(3))
        // The first link hashes the bytes of "genesis", then the timestamp as decimal text, then
        // the frame bytes.
        assertEquals(sha("genesis".toByteArray(), "1500".toByteArray(), byteArrayOf(1, 2)), first)
        // Each later link starts from the previous hash's hex text in place of "genesis". Changing
        // any frame therefore changes every hash after it.
        assertEquals(sha(first.toByteArray(), "1600".toByteArray(), byteArrayOf(3)), second)
        assertEquals(listOf(first, second), hasher.chain())
        assertEquals(2, hasher.size)
    }
}

/*
 * Sends analytics events to a Kinesis stream as JSON records, holding them in memory until a
 * client, credentials and a session id are all available. configure stores the ids, works out a
 * clock offset from the server time and builds the client. track gives each event a sequence
 * number, then either queues it or hands the queue plus the new event to the single-threaded
 * scope. send applies the clock offset to each event's capture time, builds the record and puts it
 * with the session id as partition key. configure and track both lock on this object while they
 * touch the shared fields.
 */
package ai.solroria.verifeye.data.analytics

import ai.solroria.verifeye.domain.analytics.Analytics
import ai.solroria.verifeye.domain.model.KinesisCredentials
import ai.solroria.verifeye.util.VerifeyeLog
import com.amazonaws.auth.BasicSessionCredentials
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.kinesis.AmazonKinesisClient
import com.amazonaws.services.kinesis.model.PutRecordRequest
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicInteger
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Analytics implementation that writes event records directly to Amazon Kinesis.
 *
 * Until [configure] has produced a Kinesis client, [track] only stamps the event into the local
 * FIFO [queue]; nothing is transmitted. Once a client, credentials and a session id are all
 * present, the buffered events are flushed in order.
 *
 * The record schema ([send]) only includes type/timestamps/sequence/args/ids.
 */
class KinesisAnalytics(
    // A single-threaded scope (limitedParallelism(1)) keeps event emission in FIFO order and
    // off the caller's context.
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1)),
) : Analytics {

    /**
     * Renders the corrected instant in UTC with a literal Z suffix.
     */
    private val utcFormat = SimpleDateFormat(UTC_PATTERN, Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    /**
     * Uses the device's default time zone; the XXX field prints the offset, such as +02:00, or Z
     * when the offset is zero.
     */
    private val localFormat = SimpleDateFormat(OFFSET_PATTERN, Locale.US)

    private var client: AmazonKinesisClient? = null
    private var credentials: KinesisCredentials? = null
    private var accountHash: String = ""
    private var correlationId: String = ""
    /**
     * Server clock minus device clock. If the server reports 1,000,500 ms while the device reads
     * 1,000,000, the offset is +500, so an event captured at 2,000,000 is sent as 2,000,500.
     */
    private var serverTimeOffsetMs: Long = 0L
    /**
     * Numbering starts at 1 and advances on every track call, including buffered ones, so the
     * numbers follow call order.
     */
    private val sequence = AtomicInteger(1)
    private val queue = ArrayDeque<QueuedEvent>()

    /** Enables emission with the given credentials; a failed client setup disables analytics. */
    @Synchronized
    override fun configure(credentials: KinesisCredentials, accountHash: String, correlationId: String) {
        this.credentials = credentials
        this.accountHash = accountHash
        this.correlationId = correlationId
        // An unparsable or missing serverTime leaves timestamps uncorrected (offset 0) rather than
        // failing configure.
        this.serverTimeOffsetMs = runCatching {
            Instant.parse(credentials.serverTime).toEpochMilli() - System.currentTimeMillis()
        }.getOrDefault(0L)

        // Any exception here, for example Regions.fromName rejecting an unknown region name,
        // leaves client null, so later track calls keep buffering.
        this.client = runCatching {
            val session = BasicSessionCredentials(
                credentials.accessKeyId,
                credentials.secretAccessKey,
                credentials.sessionToken,
            )
            AmazonKinesisClient(session).also {
                it.setRegion(Region.getRegion(Regions.fromName(credentials.region)))
            }
        }.onFailure {
            VerifeyeLog.w("kinesis configure failed (region=${credentials.region}); analytics disabled", it)
        }.getOrNull()
    }

    /** Emits `event` immediately (credentials present) or buffers it in FIFO order otherwise. */
    @Synchronized
    override fun track(event: String, sessionId: String?, payload: Map<String, Any?>) {
        // Capture time is taken now, not at send time, so buffered events keep the moment they
        // happened.
        val eventId = sequence.getAndIncrement()
        val queued = QueuedEvent(event, eventId, payload, System.currentTimeMillis())

        val activeClient = client
        val creds = credentials
        // Buffer whenever there is no transport OR no session id.
        if (activeClient == null || creds == null || sessionId == null) {
            queue.addLast(queued)
            return
        }

        // Snapshot taken under the lock, so the coroutine iterates a list that later track calls
        // cannot change; clearing the queue means each buffered event is launched only once.
        val fifo = ArrayList(queue).apply { add(queued) }
        queue.clear()
        scope.launch {
            for (item in fifo) {
                // Every drained event, including older ones, is tagged with this call's sessionId.
                send(activeClient, creds, item, sessionId)
            }
        }
    }

    private data class QueuedEvent(
        val type: String,
        val sequenceNumber: Int,
        val args: Map<String, Any?>,
        val baseTimeMs: Long,
    )

    private fun send(
        client: AmazonKinesisClient,
        creds: KinesisCredentials,
        event: QueuedEvent,
        sourceId: String,
    ) {
        /**
         * Correction uses the offset current at send time, not the one in effect at capture.
         */
        val correctedMs = event.baseTimeMs + serverTimeOffsetMs
        val record = JSONObject()
            .put("type", event.type)
            .put("absolute_utc_time", formatUtc(correctedMs))
            .put("absolute_local_time", formatLocal(correctedMs))
            .put("sequence_number", event.sequenceNumber)
            .put("args", argsToJson(event.args))
            .put("source_id", sourceId)
            .put("account_hash", accountHash)
            .put("region", creds.logicalRegion)
            .put("host", creds.domain)
            .put("pid", correlationId)

        /**
         * A failed put is logged and dropped; the event is not requeued, and the loop goes on to
         * the next item.
         */
        runCatching {
            client.putRecord(
                PutRecordRequest()
                    .withStreamName(creds.streamName)
                    .withPartitionKey(sourceId)
                    .withData(ByteBuffer.wrap(record.toString().toByteArray(Charsets.UTF_8))),
            )
            VerifeyeLog.d("kinesis sent: ${event.type} (seq ${event.sequenceNumber})")
        }.onFailure {
            VerifeyeLog.w("kinesis send failed: ${event.type}", it)
        }
    }

    private fun formatUtc(epochMs: Long): String = utcFormat.format(Date(epochMs))

    private fun formatLocal(epochMs: Long): String = localFormat.format(Date(epochMs))

    private fun argsToJson(args: Map<String, Any?>): JSONObject {
        val json = JSONObject()
        for ((key, value) in args) json.put(key, value ?: JSONObject.NULL)
        return json
    }

    private companion object {
        const val UTC_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
        const val OFFSET_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
    }
}

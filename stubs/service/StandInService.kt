/*
 * Stand-in for the verification service (which can't be had here): a small HTTP server on
 * loopback that answers the SDK's four calls as VerificationApi makes them, and takes Kinesis
 * PutRecord calls at /kinesis for the stand-in Kinesis client. It prints one line per call and per
 * outcome.
 *
 * Settings, as name=value arguments: port (default 8080); session=<id>:<token>:<none|basic|advanced>
 * (repeatable; the sessions it knows); busy=N (429 to the first N calls of each session, default
 * 0); kinesis=on|off (whether init-session hands out a kinesisConfig, default on); livenessRegion
 * and identityPool (the advanced sessions' liveness settings).
 */
package ai.solroria.verifeye.stubs.service

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class StandInService(
    sessions: List<String>,
    port: Int = 0,
    private val busy: Int = 0,
    private val kinesis: Boolean = true,
    private val livenessRegion: String = DEFAULT_REGION,
    private val identityPool: String = DEFAULT_IDENTITY_POOL,
) : AutoCloseable {

    class Session(val id: String, val token: String, val liveness: String, val accountHash: String) {
        var calls = 0
        var image: ByteArray? = null
        var video: ByteArray? = null
        var cryptoChain: List<String> = emptyList()
        var outcome: String? = null
    }

    private class Reply(val code: Int, val body: String) : Exception(body)

    private val salt = UUID.randomUUID().toString()
    private val sessions = sessions.map { spec ->
        val (id, token, liveness) = spec.split(':')
        require(liveness in setOf("none", "basic", "advanced")) { "liveness must be none, basic or advanced: $spec" }
        Session(id, token, liveness, sha256("$salt:$id").take(16))
    }.associateBy { it.id }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Every call as "<path> <session> -> <status>", in arrival order. */
    val calls = CopyOnWriteArrayList<String>()
    /** The records that reached the Kinesis endpoint, decoded. */
    val records = CopyOnWriteArrayList<JsonObject>()
    val url: String get() = "http://127.0.0.1:${server.address.port}"
    val kinesisEndpoint: String get() = "$url/kinesis"

    init {
        for (path in listOf("init-session", "capture-image", "capture-video", "verify")) {
            server.createContext("/$path") { handle(it, path) }
        }
        server.createContext("/kinesis", ::putRecord)
        server.executor = Executors.newCachedThreadPool { Thread(it, "stand-in-service").apply { isDaemon = true } }
        server.start()
    }

    fun session(id: String): Session = sessions.getValue(id)

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange, path: String) {
        var sessionId = "?"
        val (code, body) = try {
            val request = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
            sessionId = if (path == "init-session") request.string("verificationSessionId")
            else exchange.requestURI.query.orEmpty().substringAfter("verificationSessionId=", "").substringBefore('&')
            val session = sessions[sessionId] ?: throw Reply(404, "Unknown session")
            if (exchange.requestHeaders.getFirst("Authorization") != "Bearer ${session.token}") throw Reply(401, "Invalid token")
            if (path != "init-session" && exchange.requestHeaders.getFirst("X-Verification-Session-Id") != session.accountHash) {
                throw Reply(400, "Invalid X-Verification-Session-Id")
            }
            synchronized(session) {
                if (session.calls++ < busy) throw Reply(429, "Busy")
                200 to when (path) {
                    "init-session" -> initSession(session)
                    "capture-image" -> captureImage(session, request)
                    "capture-video" -> captureVideo(session, request)
                    else -> verify(session, request)
                }
            }
        } catch (e: Reply) {
            e.code to e.body
        } catch (e: Exception) {
            400 to "Bad request: ${e.message}"
        }
        calls += "$path $sessionId -> $code"
        println("[service] POST /$path session=$sessionId -> $code${if (code == 200) "" else " $body"}")
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", if (code == 200) "application/json" else "text/plain")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun initSession(session: Session): String = buildJsonObject {
        put("verificationSessionId", session.id)
        put("accountHash", session.accountHash)
        put("livenessCheckType", session.liveness)
        if (session.liveness == "advanced") {
            put("livenessCheckSessionId", UUID.randomUUID().toString())
            putJsonObject("livenessCheckConfig") {
                put("aws_project_region", livenessRegion)
                put("aws_cognito_identity_pool_id", identityPool)
                put("aws_cognito_region", livenessRegion)
                put("aws_user_pools_id", "${livenessRegion}_standin")
                put("aws_user_pools_web_client_id", "standin-client")
            }
        }
        if (kinesis) {
            putJsonObject("kinesisConfig") {
                put("streamName", STREAM)
                put("accessKeyId", "ASIA" + UUID.randomUUID().toString().replace("-", "").take(16).uppercase())
                put("secretAccessKey", UUID.randomUUID().toString())
                put("sessionToken", UUID.randomUUID().toString())
                put("region", livenessRegion)
                put("expiration", Instant.now().plusSeconds(3600).toString())
                put("logicalRegion", "EU")
                put("domain", "127.0.0.1")
                put("serverTime", Instant.now().toString())
            }
        }
    }.toString()

    private fun captureImage(session: Session, request: JsonObject): String {
        val bytes = decode(request.string("base64Image"))
        val isJpeg = bytes.size > 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() &&
            ImageIO.read(ByteArrayInputStream(bytes)) != null
        if (!isJpeg) throw Reply(400, "base64Image is not a JPEG")
        session.image = bytes
        return ""
    }

    private fun captureVideo(session: Session, request: JsonObject): String {
        val bytes = decode(request.string("base64Video"))
        val chain = request.getValue("cryptoChain").jsonArray.map { it.jsonPrimitive.content }
        if (chain.size < 2 || chain.any { !it.matches(SHA256_HEX) }) throw Reply(400, "cryptoChain needs two SHA-256 digests")
        session.video = bytes
        session.cryptoChain = chain
        return ""
    }

    private fun verify(session: Session, request: JsonObject): String {
        val reason = request["failedReason"]?.jsonPrimitive?.contentOrNull
        val captured = session.image != null || session.video != null || session.liveness == "advanced"
        session.outcome = when {
            reason != null -> "failed: $reason"
            captured -> "passed"
            else -> "failed: nothing captured"
        }
        println("[service] outcome session=${session.id}: ${session.outcome}")
        return ""
    }

    private fun putRecord(exchange: HttpExchange) {
        val code = try {
            val request = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
            require(request.string("StreamName") == STREAM) { "unknown stream" }
            // The record's Data bytes are parsed as a JSON object, so a record whose bytes are not
            // JSON gets 400, whereas Kinesis takes any binary blob as record data.
            val record = Json.parseToJsonElement(decode(request.string("Data")).decodeToString()).jsonObject
            records += record
            println("[kinesis] ${request.string("PartitionKey")}: $record")
            200
        } catch (e: Exception) {
            println("[kinesis] rejected: ${e.message}")
            400
        }
        // Success is answered with 200 and no body, unlike Kinesis PutRecord, whose reply carries
        // ShardId and SequenceNumber. No request signature or credential is checked here, while
        // Kinesis rejects an unsigned request.
        exchange.sendResponseHeaders(code, -1)
        exchange.close()
    }

    private fun JsonObject.string(key: String): String = getValue(key).jsonPrimitive.content

    private fun decode(base64: String): ByteArray =
        runCatching { Base64.getDecoder().decode(base64) }.getOrElse { throw Reply(400, "invalid Base64") }

    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        const val STREAM = "verifeye-events"
        private const val DEFAULT_REGION = "eu-west-1"
        private const val DEFAULT_IDENTITY_POOL = "eu-west-1:00000000-0000-4000-8000-000000000000"
        private val SHA256_HEX = Regex("[0-9a-f]{64}")

        @JvmStatic
        fun main(args: Array<String>) {
            val settings = args.map { it.substringBefore('=') to it.substringAfter('=') }
            fun setting(name: String) = settings.lastOrNull { it.first == name }?.second
            val service = StandInService(
                sessions = settings.filter { it.first == "session" }.map { it.second },
                port = setting("port")?.toInt() ?: 8080,
                busy = setting("busy")?.toInt() ?: 0,
                kinesis = setting("kinesis") != "off",
                livenessRegion = setting("livenessRegion") ?: DEFAULT_REGION,
                identityPool = setting("identityPool") ?: DEFAULT_IDENTITY_POOL,
            )
            println("[service] listening on ${service.url}; kinesis endpoint ${service.kinesisEndpoint}")
            Thread.currentThread().join()
        }
    }
}

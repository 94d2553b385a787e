/*
 * Links captured frames into a SHA-256 chain in which each hex digest feeds the next frame's hash,
 * so changing or reordering any frame changes every later entry. One digest, the previous hash and
 * the list are shared behind a single lock, and frames must be added in capture order.
 */
package ai.solroria.verifeye.domain.camera

import java.security.MessageDigest

/**
 * SHA-256 hash-chain accumulator for captured frames.
 *
 *   hash[0] = SHA256(seed || timestamp[0] || frame[0])
 *   hash[n] = SHA256(hash[n-1] || timestamp[n] || frame[n])
 *
 * Thread-safe — addFrame, chain and size are guarded by an internal monitor.
 */
class CryptoChainHasher(seed: String = SEED) {

    private val lock = Any()
    private var previousHash: String = seed
    private val hashes = mutableListOf<String>()
    private val digest = MessageDigest.getInstance("SHA-256")

    fun addFrame(timestampMs: Long, frameBytes: ByteArray): String = synchronized(lock) {
        // The inputs are joined without separators, and the timestamp goes in as decimal text, so
        // 1500 is hashed as "1500". digest() then resets the shared instance for the next call.
        digest.update(previousHash.toByteArray(Charsets.UTF_8))
        digest.update(timestampMs.toString().toByteArray(Charsets.UTF_8))
        digest.update(frameBytes)
        val hex = digest.digest().toHex()
        hashes += hex
        previousHash = hex
        hex
    }

    fun chain(): List<String> = synchronized(lock) { hashes.toList() }

    val size: Int get() = synchronized(lock) { hashes.size }

    private fun ByteArray.toHex(): String {
        val out = CharArray(size * 2)
        for (i in indices) {
            // Masking with 0xFF turns a byte such as -1 into 255, which is written as the two
            // lowercase characters "ff".
            val v = this[i].toInt() and 0xFF
            out[i * 2] = HEX_CHARS[v ushr 4]
            out[i * 2 + 1] = HEX_CHARS[v and 0x0F]
        }
        return String(out)
    }

    companion object {
        const val SEED = "genesis"
        const val MIN_REQUIRED_HASHES = 2

        private val HEX_CHARS = "0123456789abcdef".toCharArray()
    }
}

/*
 * Encodes a chosen frame as JPEG and returns it as one line of Base64, the form capture-image
 * uploads.
 */
package ai.solroria.verifeye.data.camera

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

internal object JpegCompressor {
    private const val QUALITY = 90

    fun toBase64(bitmap: Bitmap): String {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}

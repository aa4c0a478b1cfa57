package imaging

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

data class ImageSize(val width: Int, val height: Int)

object ImageEncoder {
    /** Scales the bitmap to fit the size, keeping its aspect, and returns it as Base64 JPEG. */
    fun encode(bitmap: Bitmap, size: ImageSize): String {
        val scale = minOf(size.width.toFloat() / bitmap.width, size.height.toFloat() / bitmap.height, 1f)
        val scaled = Bitmap.createScaledBitmap(
            bitmap, maxOf(1, (bitmap.width * scale).toInt()), maxOf(1, (bitmap.height * scale).toInt()), true
        )
        val bytes = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 80, bytes)
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
    }
}

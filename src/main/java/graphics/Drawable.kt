package graphics

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

/**
 * Gets a Bitmap representation of a drawable in a specific size.
 *
 * @param width expected bitmap width
 * @param height expected bitmap height
 * @param config expected bitmap config
 *
 * @return a [Bitmap] representation of a drawable in the specified size.
 */
fun Drawable.toBitmap(
    width: Int = intrinsicWidth,
    height: Int = intrinsicHeight,
    config: Bitmap.Config? = null,
): Bitmap {
    // Any config is accepted when none is requested. The bitmap is rescaled with filtering only if
    // its size differs.
    if (this is BitmapDrawable && (config == null || bitmap.config == config)) {
        // shortcut if bitmap is already what we want
        if (width == bitmap.width && height == bitmap.height) return bitmap
        return Bitmap.createScaledBitmap(bitmap, width, height, true)
    }
    // getBounds returns the drawable's own Rect, which setBounds changes, so its values are copied
    // to locals first.
    val oldBounds = bounds

    // copy bounds
    val left = oldBounds.left
    val top = oldBounds.top
    val right = oldBounds.right
    val bottom = oldBounds.bottom

    // Width and height must be positive, so drawables without an intrinsic size (-1) need explicit
    // sizes.
    val outputBitmap = Bitmap.createBitmap(width, height, config ?: Bitmap.Config.ARGB_8888)
    setBounds(0, 0, width, height)
    draw(Canvas(outputBitmap))

    // restore old bounds
    setBounds(left, top, right, bottom)

    return outputBitmap
}

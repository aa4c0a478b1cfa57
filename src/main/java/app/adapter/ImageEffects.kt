/*
 * Extensions that desaturate an ImageView with a zero-saturation color filter, optionally lower
 * its alpha, and undo both.
 */
package app.adapter

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.widget.ImageView

fun ImageView.makeGrayscale(){
    ColorMatrix().apply { setSaturation(0f) }.also { colorMatrix ->
        colorFilter = ColorMatrixColorFilter(colorMatrix)
    }
}

fun ImageView.dimGrayscale(alpha : Float){
    makeGrayscale()
    this.alpha = alpha
}

fun ImageView.restoreColor(){
    colorFilter = null
    this.alpha = 1f
}

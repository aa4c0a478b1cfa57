/*
 * Styles a symbol layer, when invoked as a DSL block, with the "unselectedZone" image at icon size
 * 0.12 and the accent color; only the image name differs from the selected style.
 */
package app.findparking

import android.content.Context
import androidx.core.content.ContextCompat
import com.mapbox.maps.extension.style.layers.generated.SymbolLayerDsl
import com.passportparking.mobile.parkwhiteplains.R

internal class UnselectedZoneLayerStyle(
    private val context: Context,
) : (SymbolLayerDsl) -> Unit {
    override fun invoke(symbolLayerDsl: SymbolLayerDsl) {
        symbolLayerDsl.iconImage("unselectedZone")
        symbolLayerDsl.iconSize(0.12)
        symbolLayerDsl.iconColor(ContextCompat.getColor(context, R.color.accent))
    }
}

/*
 * Styles a Mapbox symbol layer, when invoked as a DSL block, with the "cluster" image at icon size
 * 0.12, tinted by the accent color resolved through the given context.
 */
package app.findparking

import android.content.Context
import androidx.core.content.ContextCompat
import com.mapbox.maps.extension.style.layers.generated.SymbolLayerDsl
import com.passportparking.mobile.parkwhiteplains.R

internal class ClusterLayerStyle(
    private val context: Context,
) : (SymbolLayerDsl) -> Unit {
    override fun invoke(symbolLayerDsl: SymbolLayerDsl) {
        symbolLayerDsl.iconImage("cluster")
        symbolLayerDsl.iconSize(0.12)
        symbolLayerDsl.iconColor(ContextCompat.getColor(context, R.color.accent))
    }
}

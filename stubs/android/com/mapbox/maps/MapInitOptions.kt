// Stand-in for the Mapbox Maps SDK v10, not a renderer: only the members the app calls.
package com.mapbox.maps

import android.content.Context
import com.mapbox.maps.plugin.Plugin

enum class ConstrainMode { NONE, HEIGHT_ONLY, WIDTH_AND_HEIGHT }

enum class GlyphsRasterizationMode { NO_GLYPHS_RASTERIZED_LOCALLY, IDEOGRAPHS_RASTERIZED_LOCALLY, ALL_GLYPHS_RASTERIZED_LOCALLY }

enum class TileStoreUsageMode { DISABLED, READ_ONLY, READ_AND_UPDATE }

class GlyphsRasterizationOptions private constructor(
    val rasterizationMode: GlyphsRasterizationMode,
    val fontFamily: String?
) {
    class Builder {
        private var mode = GlyphsRasterizationMode.IDEOGRAPHS_RASTERIZED_LOCALLY
        private var fontFamily: String? = null
        fun rasterizationMode(mode: GlyphsRasterizationMode) = apply { this.mode = mode }
        fun fontFamily(fontFamily: String?) = apply { this.fontFamily = fontFamily }
        fun build() = GlyphsRasterizationOptions(mode, fontFamily)
    }
}

/**
 * The SDK's MapOptions also takes settings such as context mode and orientation; this one keeps
 * only these three.
 */
class MapOptions private constructor(
    val constrainMode: ConstrainMode,
    val pixelRatio: Float,
    val glyphsRasterizationOptions: GlyphsRasterizationOptions?
) {
    class Builder {
        private var constrainMode = ConstrainMode.HEIGHT_ONLY
        internal var pixelRatio = 1f
        private var glyphs: GlyphsRasterizationOptions? = null
        fun constrainMode(mode: ConstrainMode) = apply { constrainMode = mode }
        fun pixelRatio(ratio: Float) = apply { pixelRatio = ratio }
        fun glyphsRasterizationOptions(options: GlyphsRasterizationOptions?) = apply { glyphs = options }
        fun build() = MapOptions(constrainMode, pixelRatio, glyphs)
    }
}

class ResourceOptions private constructor(
    val accessToken: String,
    val tileStoreUsageMode: TileStoreUsageMode
) {
    class Builder {
        private var accessToken = ""
        private var tileStoreUsageMode = TileStoreUsageMode.READ_ONLY
        fun accessToken(token: String) = apply { accessToken = token }
        fun tileStoreUsageMode(mode: TileStoreUsageMode) = apply { tileStoreUsageMode = mode }
        fun build() = ResourceOptions(accessToken, tileStoreUsageMode)
    }
}

/** Sets the pixel ratio from the screen density. */
fun MapOptions.Builder.applyDefaultParams(context: Context): MapOptions.Builder =
    pixelRatio(context.resources.displayMetrics.density)

/** The SDK reads the token from the string resource mapbox_access_token; callers here set it themselves. */
fun ResourceOptions.Builder.applyDefaultParams(@Suppress("UNUSED_PARAMETER") context: Context): ResourceOptions.Builder = this

/**
 * Unlike the SDK's MapInitOptions, which defaults the resource options, map options and plugin
 * list from the context, this one needs all three passed in.
 */
class MapInitOptions(
    val context: Context,
    val resourceOptions: ResourceOptions,
    val mapOptions: MapOptions,
    val plugins: List<Plugin>,
    val cameraOptions: CameraOptions? = null,
    val textureView: Boolean = false,
    val styleUri: String? = Style.MAPBOX_STREETS
)

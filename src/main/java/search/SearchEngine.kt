/*
 * Gathers a search engine's collaborators through its constructor: user agent, platform settings,
 * id and time providers, a factory that makes the core engine from options, an event parser and a
 * JSON serializer. By default, bitmaps are encoded at the companion's 400 by 90 size.
 */
package search

import android.graphics.Bitmap

import engine.SearchEngineOptions
import engine.SmsSettingsLoaded

import com.mapbox.search.internal.bindgen.SearchEngineInterface

import providers.FormattedTimeProvider
import providers.UuidProvider

import imaging.ImageEncoder
import imaging.ImageSize

class SearchEngine(
    private val providedUserAgent: String,
    private val platform: SmsSettingsLoaded?,
    private val uuidProvider: UuidProvider,
    private val coreEngineProvider: (SearchEngineOptions) -> SearchEngineInterface,
    private val eventJsonParser: EventJsonParser,
    private val formattedTimeProvider: FormattedTimeProvider,
    private val jsonSerializer: (Any) -> String,
    private val bitmapEncoder: (Bitmap) -> String = { ImageEncoder.encode(it, defaultImageSize) }
) {
    private companion object {
        val defaultImageSize = ImageSize(width = 400, height = 90)
    }
}

/*
 * Holds one map legend entry: localized names, a hex color written without '#', and an optional
 * icon drawable.
 */
package map.legend

import app.config.LocalizedMessage
import com.google.gson.annotations.SerializedName

data class MapLegendPin(@SerializedName("names")val names: List<LocalizedMessage>,
                        @SerializedName("color") val color: String,
                        val iconResourceId: Int?)

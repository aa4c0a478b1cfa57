/*
 * Shows legend pins in a RecyclerView, one inflated row per pin. setPins replaces the whole list
 * and triggers a full redraw. Each bound row picks a name for the current locale, falling back to
 * the "default" entry, sets the icon when one is given, and tints it from the pin's hex color. Any
 * exception while binding is logged, and the row stays partly filled.
 */
package map.legend

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.payment2.BaseListAdapter2
import app.resources.ViewIds
import com.passportparking.mobile.parkwhiteplains.R
import app.locale.LocaleUtils
import app.log.Logger2

class MapLegendPinAdapter : BaseListAdapter2<MapLegendPin>() {

    /**
     * Starts empty, so getItemCount returns 0 until setPins is called.
     */
    private var pins: List<MapLegendPin> = emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PinViewHolder {

        val viewHolder = LayoutInflater.from(parent.context).let { inflater ->
            inflater.inflate(R.layout.view_map_legend_pin, parent, false)
        }

        return PinViewHolder(viewHolder)
    }

    fun setPins(pins: List<MapLegendPin>) {
        this.pins = pins
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return pins.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (pins.isNotEmpty()) {
            val viewHolder = holder as PinViewHolder
            val pin = pins[position]
            viewHolder.bind(pin)
        }
    }

    inner class PinViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(pin: MapLegendPin) {
            try {
                // Prefix match on the entry's identifier: with current locale "en", an entry
                // tagged "en_US" matches, and the first match in list order wins.
                var localizedMessage = pin.names.firstOrNull {
                    it.localeIdentifier.startsWith(LocaleUtils.currentLocaleIdentifier())
                }?.localizedMessage
                // falls back to the "default" entry when no text matches the current locale
                if (localizedMessage.isNullOrEmpty()) {
                    localizedMessage = pin.names.firstOrNull {
                        it.localeIdentifier == "default"
                    }?.localizedMessage
                }

                itemView.findViewById<TextView>(ViewIds.legendPinName).text = localizedMessage

                pin.iconResourceId?.let {
                    itemView.findViewById<ImageView>(ViewIds.legendPinIcon).setImageResource(it)
                }

                if (pin.color.isNotEmpty()) {
                    // Color.parseColor needs the leading '#', so "FF0000" becomes "#FF0000"; a
                    // malformed value throws IllegalArgumentException, which the catch below logs.
                    val color = Color.parseColor("#${pin.color}")
                    itemView.findViewById<ImageView>(ViewIds.legendPinIcon).setColorFilter(color)
                } else {
                    // Rows are recycled, so a tint left by an earlier pin must be removed when
                    // this pin has no color.
                    itemView.findViewById<ImageView>(ViewIds.legendPinIcon).clearColorFilter()
                }
            } catch (e: Exception) {
                Logger2.d(e)
            }
        }
    }

}

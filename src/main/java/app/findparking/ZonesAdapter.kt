/*
 * Keeps one replaceable zone list and a services flag that row binding reads, and forwards row
 * taps through a PublishSubject. Callers set the flag before setZones or submit, because setZones
 * redraws every row and setting the flag alone does not.
 */
package app.findparking

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.currency.CurrencyFormatter
import app.locale.LocaleUtils
import app.resources.ViewIds
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.zone.Zone
import io.reactivex.subjects.PublishSubject
import java.util.Locale

/**
 * The nearby zones list. Each row reads "<city> <zone number>", followed by the distance while
 * location services are enabled; a tap emits the zone on [zoneSelections].
 */
class ZonesAdapter(private val cityName: String) : RecyclerView.Adapter<ZonesAdapter.ZoneViewHolder>() {

    val zoneSelections: PublishSubject<Zone> = PublishSubject.create()
    private var zones: List<Zone> = emptyList()
    private var servicesEnabled = false

    /**
     * Rows already on screen keep their old text until they are bound again.
     */
    fun setServicesEnabled(enabled: Boolean) {
        servicesEnabled = enabled
    }

    fun setZones(zones: List<Zone>) {
        this.zones = zones
        notifyDataSetChanged()
    }

    /** Null empties the list. */
    fun submit(zones: List<Zone>?) = setZones(zones ?: emptyList())

    override fun getItemCount(): Int = zones.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ZoneViewHolder =
        ZoneViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_zone_picker_item, parent, false))

    override fun onBindViewHolder(holder: ZoneViewHolder, position: Int) = holder.bind(zones[position])

    inner class ZoneViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // The click listener is set once per holder, so it reads this field to emit whichever zone
        // the recycled holder was last bound to. Before any bind, a tap emits nothing.
        private var zone: Zone? = null

        init {
            itemView.setOnClickListener { zone?.let { zoneSelections.onNext(it) } }
        }

        fun bind(zone: Zone) {
            this.zone = zone
            val title = "$cityName ${zone.number}"
            itemView.findViewById<TextView>(ViewIds.zoneNumberText).text =
                if (servicesEnabled && zone.distance != 0f) "$title  ${formatDistance(zone.distance)}" else title
        }

        // Miles are used only when the locale's country is the US. Every other country gets
        // kilometres.
        private fun formatDistance(distance: Float): String =
            if (LocaleUtils.getLocale(itemView.context).country == Locale.US.country)
                CurrencyFormatter.formatMiles(distance)
            else
                CurrencyFormatter.formatKilometers(distance)
    }
}

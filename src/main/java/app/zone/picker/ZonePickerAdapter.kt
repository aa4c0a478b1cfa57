/*
 * Drives the zone picker list, whose rows are zone entries (nearby or recent), a no-results card
 * naming the searched city and state, or a card asking for location access. getItemViewType
 * chooses a layout from three inputs: whether location is required, whether it is granted, and
 * whether any zones are known. Tapping a zone or the no-results card pushes its Item to
 * updateSubject, while the location card calls the listener instead. setLocationGranted and
 * setLocationRequired call refresh afterwards; setZones, setState and setCity only store values.
 */
package app.zone.picker

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import app.adapter.DiffAdapter
import app.resources.ViewIds
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.zone.Zone

class ZonePickerAdapter : DiffAdapter<ZonePickerAdapter.Item, ZonePickerAdapter.Item>() {

    /**
     * Receives location-access requests from the location card; nothing happens while it is null.
     */
    var listener: Listener? = null
    private var locationRequired: Boolean = true
    private var locationGranted: Boolean = false
    /**
     * Only checked for emptiness, to decide whether the location card replaces the list.
     */
    private var zones: List<Zone> = emptyList()
    /**
     * State and city fill in the no-results text, and the state is also carried on the no-results
     * item emitted on tap.
     */
    private var state = ""
    private var city = ""

    /**
     * LocationViewHolder has no case here because its card needs no data; its click handler is set
     * up when it is created.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is EmptyViewHolder -> holder.bind()
            is ZoneViewHolder -> items?.get(position)?.let {
                holder.bind(it)
            }
            is RecentZoneViewHolder -> items?.get(position)?.let {
                holder.bind(it)
            }
        }

    }

    override fun getItemViewType(position: Int): Int {
        // The location card wins whenever location is required, not granted and no zones are
        // known; for example required=true, granted=false and an empty zone list give
        // TYPE_LOCATION_DISABLED. Otherwise an empty item list gives the no-results row, and any
        // other position takes its item's own type.
        return if (locationRequired && !locationGranted && zones.isEmpty())
            ItemType.TYPE_LOCATION_DISABLED.ordinal
        else if (items != null && items!!.isEmpty())
            ItemType.TYPE_NO_NEARBY.ordinal
        else
            items!![position].type.ordinal
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return when (viewType) {
            // View types are the ItemType ordinals, so this mapping and getItemViewType stay in
            // step as long as both use ordinal.
            ItemType.TYPE_LOCATION_DISABLED.ordinal -> LocationViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_location_request, parent, false))
            ItemType.TYPE_NO_NEARBY.ordinal -> EmptyViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_picker_empty, parent, false))
            // TYPE_NEARBY falls to the else branch and gets the standard zone row.
            ItemType.TYPE_RECENT.ordinal -> RecentZoneViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_recent_zone_picker_item, parent, false))
            else -> ZoneViewHolder(LayoutInflater.from(parent.context)
                                           .inflate(R.layout.view_zone_picker_item, parent, false))
        }
    }

    override fun areItemsTheSame(oldItem: Item, newItem: Item): Boolean {
        // Rows match by zone id; two items without a zone, such as no-results placeholders,
        // compare equal because both ids are null.
        return oldItem.zone?.id == newItem.zone?.id
    }

    /**
     * The whole item is compared, so any change to a zone with the same id rebinds its row.
     */
    override fun areContentsTheSame(oldItem: Item, newItem: Item): Boolean {
        return oldItem == newItem
    }

    override fun sizeOf(list: List<Item>?) : Int {
        return when {
            // An empty list counts as one row so the no-results placeholder has a position; a null
            // list counts as zero.
            list?.isEmpty() == true -> 1
            else -> list?.size ?: 0
        }
    }

    fun requestLocation() {
        listener?.onLocationRequest()
    }

    fun setLocationGranted(locationGranted: Boolean) {
        this.locationGranted = locationGranted
        refresh()
    }

    fun setLocationRequired(value: Boolean) {
        this.locationRequired = value
        refresh()
    }

    fun setZones(zones: List<Zone>) {
        this.zones = zones
    }

    fun setState(value: String) {
        this.state = value
    }

    fun setCity(value: String) {
        this. city = value
    }

    fun getState() : String {
        return state
    }

    fun getCity() : String {
        return city
    }

    /**
     * equals and hashCode compare the whole zone, while areItemsTheSame compares only its id.
     */
    data class Item constructor(val type: ItemType,
                                val zone: Zone? = null,
                                val noResultsZone: String = "") {

        /**
         * All three fields take part, and zone is compared by Zone's own equals.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Item) return false

            if (type != other.type) return false
            if (zone != other.zone) return false
            if (noResultsZone != other.noResultsZone) return false
            
            return true
        }

        override fun hashCode(): Int {
            var result = type.hashCode()
            result = 31 * result + (zone?.hashCode() ?: 0)
            result = 31 * result + noResultsZone.hashCode()
            return result
        }
    }
    enum class ItemType {
        TYPE_NO_NEARBY,
        TYPE_NEARBY,
        TYPE_LOCATION_DISABLED,
        TYPE_RECENT
    }

    interface Listener {
        fun onLocationRequest()
    }

    inner class ZoneViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            // The click handler reads boundItem at tap time, so a recycled holder emits the item
            // it was most recently bound to; bind must run before any tap because boundItem is
            // lateinit.
            itemView.setOnClickListener { v -> onItemClicked(v) }
        }

        private lateinit var boundItem: Item

        private fun onItemClicked(view: View) {
            updateSubject.onNext(boundItem)
        }

        fun bind(item: Item) {
            val text = itemView.findViewById<TextView>(ViewIds.zoneNumberText)
            text.text = item.zone?.number
            boundItem = item
        }
    }

    inner class RecentZoneViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            itemView.setOnClickListener { v -> onItemClicked(v) }
        }

        private lateinit var boundItem: Item

        private fun onItemClicked(view: View) {
            updateSubject.onNext(boundItem)
        }

        fun bind(item: Item) {
            val text = itemView.findViewById<TextView>(ViewIds.zoneNumberText)
            text.text = item.zone?.number
            boundItem = item
        }
    }

    inner class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private lateinit var boundItem: Item

        init {
            itemView.setOnClickListener { v -> onItemClicked(v) }
        }

        private fun onItemClicked(view: View) {
            updateSubject.onNext(boundItem)
        }

        fun bind() {
            val text = itemView.findViewById<TextView>(ViewIds.noResultsText)
            // City and state are read at bind time, so values set through setCity or setState
            // appear only after the row is bound again.
            text.text = itemView.context?.getString(R.string.no_nearby_results, city, state)
            // The emitted placeholder item carries the state name in noResultsZone.
            boundItem = Item(ItemType.TYPE_NO_NEARBY, noResultsZone = state)
        }
    }

    inner class LocationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            // Only the card inside the layout reacts to taps, not the whole row.
            itemView.findViewById<CardView>(R.id.locationNotEnabledButton)
                    .setOnClickListener { v -> onLocationClicked(v) }
        }

        private fun onLocationClicked(view: View) {
            this@ZonePickerAdapter.requestLocation()
        }

    }
}

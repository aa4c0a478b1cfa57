/*
 * Adapter for a vehicle picker list in which a wrapper holding no vehicle stands for the "add new"
 * row. getItemViewType marks each row as a vehicle or a new item, and onCreateViewHolder inflates
 * the matching layout and holder. A tap on a vehicle row pushes that vehicle into the inherited
 * updateSubject, while a tap on the new-item row calls the optional listener. Diffing treats
 * wrappers as the same item, with the same contents, whenever their ids are equal.
 */
package app.vehicle.picker

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView
import com.passportparking.mobile.parkwhiteplains.R

import app.adapter.DiffAdapter
import app.resources.ViewIds

import io.parking.core.data.vehicle.Vehicle
import io.parking.core.ui.widgets.picker.vehicle.VehiclePicker

class VehiclePickerAdapter(private val context: Context) : DiffAdapter<VehiclePicker.VehicleWrapper, VehiclePicker.VehicleWrapper>() {

    interface NewItemClickListener {
        fun onNewItemClick()
    }

    // Override to provide a different UI for new item.
    override fun getItemViewType(position: Int): Int {
        // Throws if items has not been set.
        val item = items!![position]

        // For example, the list [vehicle, vehicle, no vehicle] gives the view types 0, 0, 1.
        return if (item.vehicle == null) 1
        else 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The last position is never bound: with three items, only positions 0 and 1 get bind and
        // the card colour.
        if (items != null && position < items!!.size - 1) {
            (holder as VehicleViewHolder).bind(items!![position])

            val cvItem = holder.itemView.findViewById<MaterialCardView>(ViewIds.vehicleCard)
            cvItem.setCardBackgroundColor(ContextCompat.getColor(context, accentColor))
        }
    }

    // Override to provide a different view holder.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 1) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.view_vehicle_picker_new_item, parent, false)
            NewItemViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.view_vehicle_picker_item, parent, false)
            VehicleViewHolder(view)
        }
    }

    /**
     * A null list counts as zero items.
     */
    override fun sizeOf(input: List<VehiclePicker.VehicleWrapper>?): Int {
        return input?.size ?: 0
    }

    override fun areItemsTheSame(oldItem: VehiclePicker.VehicleWrapper, newItem: VehiclePicker.VehicleWrapper): Boolean {
        return oldItem.id == newItem.id
    }

    /**
     * Only ids are compared, so a wrapper whose id is unchanged is reported as having unchanged
     * contents even if its vehicle's fields differ.
     */
    override fun areContentsTheSame(oldItem: VehiclePicker.VehicleWrapper, newItem: VehiclePicker.VehicleWrapper): Boolean {
        return oldItem.id == newItem.id
    }

    inner class VehicleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Set by bind; a click before the first bind would throw.
         */
        lateinit var vehicle: Vehicle

        init {
            itemView.setOnClickListener {
                // Emits a fresh wrapper around the vehicle currently bound to this holder.
                updateSubject.onNext(VehiclePicker.VehicleWrapper(vehicle))
            }
        }

        fun bind(item: VehiclePicker.VehicleWrapper) {
            // Vehicle rows require a non-null vehicle; wrappers without one are routed to
            // NewItemViewHolder by the view type.
            vehicle = item.vehicle!!
            itemView.findViewById<TextView>(ViewIds.vehicleTitle).text = vehicle.licensePlateNumber
            // A null or blank nickname falls back to "jurisdiction name, country code".
            itemView.findViewById<TextView>(ViewIds.vehicleSubtitle).text = vehicle.nickname.takeUnless { it.isNullOrBlank() }
                ?: "${vehicle.jurisdiction.name}, ${vehicle.jurisdiction.countryCode}"
        }
    }

    inner class NewItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                // Does nothing when no listener has been set.
                listener?.onNewItemClick()
            }
        }
    }

    companion object

    /**
     * Set by the owner to receive taps on the new-item row.
     */
    var listener: NewItemClickListener? = null
}

/*
 * Shows saved vehicles as list rows and reports which row was tapped. Rows are matched by id and
 * compared by equality, so only changed rows are rebound. Each bound row shows a display name and
 * the plate. A tap pushes that vehicle into the base adapter's click subject through the private
 * selectionHandler extension, which the holder reaches via the outer adapter.
 */
package app.vehicles

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.payment2.BaseListAdapter
import app.resources.ViewIds
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.vehicle.Vehicle

class VehicleListAdapter : BaseListAdapter<Vehicle, VehicleListAdapter.VehicleViewHolder>(diffCallback) {

  companion object {

    private val diffCallback = object : DiffUtil.ItemCallback<Vehicle>() {

      // A matching id marks the same vehicle, so an edited vehicle is updated in place rather than
      // removed and re-added.
      override fun areItemsTheSame(oldItem: Vehicle, newItem: Vehicle) = oldItem.id == newItem.id

      // Uses Vehicle's equals; the row is rebound only when this reports a difference.
      override fun areContentsTheSame(oldItem: Vehicle, newItem: Vehicle) = oldItem == newItem
    }

    // Gives the view holders access to the base adapter's click subject
    private val VehicleListAdapter.selectionHandler
      get() = this.itemClickSubject()
  }

  override fun onBindViewHolder(holder: VehicleViewHolder, position: Int) {
    holder.bind(getItem(position))
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VehicleViewHolder {
    return VehicleViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.view_vehicle_list_item, parent, false)
    )
  }

  inner class VehicleViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

    fun bind(vehicle: Vehicle) {
      with(itemView) {
        findViewById<TextView>(ViewIds.vehicleName).apply {
          // A null or blank nickname falls back to the jurisdiction, e.g. name "Ontario" and code
          // "CA" give "Ontario, CA".
          text = if (vehicle.nickname.isNullOrBlank()) {
            "${vehicle.jurisdiction.name}, ${vehicle.jurisdiction.countryCode}"
          } else {
            vehicle.nickname
          }
        }
        findViewById<TextView>(ViewIds.vehiclePlate).apply {
          text = vehicle.licensePlateNumber
        }
        // The listener is set again on every bind, so a recycled row reports the vehicle it now
        // shows, not the one it held before.
        findViewById<ConstraintLayout>(ViewIds.vehicleItem)
            .setOnClickListener { this@VehicleViewHolder.onItemClicked(this@VehicleListAdapter, vehicle, it) }
      }
    }

    /**
     * Takes the outer adapter because the click subject is reached through that instance's
     * selectionHandler.
     */
    private fun onItemClicked(adapter: VehicleListAdapter, vehicle: Vehicle, view: View) {
      adapter.selectionHandler.onNext(vehicle)
    }
  }
}

/*
 * Lists a user's vehicles as wrappers, with one empty wrapper appended as the last card. The
 * picker registers as its adapter's new-item click listener and passes those clicks on to its own
 * listener. Filtering always needs an exact licence-plate match and ignores exactMatchOnly. The
 * first filtering pass turns off item animations.
 */
package io.parking.core.ui.widgets.picker.vehicle

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import animation.ItemAnimatorFactory
import animators.AnimatedItemAnimator
import animators.NoAnimationItemAnimator
import app.cardpicker.CardPicker
import app.cardpicker.FilterCardPicker
import io.parking.core.data.vehicle.Vehicle
import app.vehicle.picker.VehiclePickerAdapter
import app.resources.ViewIds
import java.util.ArrayList

class VehiclePicker(
  context: Context, attrs: AttributeSet) :
  FilterCardPicker<VehiclePicker.VehicleWrapper, VehiclePickerAdapter, CardPicker.Listener<VehiclePicker.VehicleWrapper>>(context, attrs),
  VehiclePickerAdapter.NewItemClickListener {

  /**
   * The listener must implement VehiclePickerListener, or this cast throws. A null listener is
   * skipped.
   */
  override fun onNewItemClick() {
    (listener as VehiclePickerListener?)?.onNewItemClick()
  }

  /**
   * The id falls back to -1 when there is no vehicle, so the appended empty wrapper always has id
   * -1.
   */
  data class VehicleWrapper(
    val vehicle: Vehicle? = null,
    val id: Long = vehicle?.id ?: -1)

  interface VehiclePickerListener : CardPicker.Listener<VehicleWrapper> {
    fun onNewItemClick()
  }

  init {
    adapter = VehiclePickerAdapter(this.context)
    (adapter as VehiclePickerAdapter?)?.listener = this
    findViewById<RecyclerView>(ViewIds.recyclerView).apply {
      adapter = this@VehiclePicker.adapter
      itemAnimator = ItemAnimatorFactory.create()
    }
  }

  override fun filterItems(items: List<VehicleWrapper>?, text: String?): List<VehicleWrapper>? {
    if (findViewById<RecyclerView>(ViewIds.recyclerView).itemAnimator is AnimatedItemAnimator){
      findViewById<RecyclerView>(ViewIds.recyclerView).itemAnimator = NoAnimationItemAnimator()
    }

    // Null text gives an empty list. The empty wrapper's null plate never equals non-null text, so
    // filtering always drops it.
    return items?.filterTo(ArrayList()) {
      text != null && it.vehicle?.licensePlateNumber == text
    }
  }

  fun updateVehicles(vehicles: List<Vehicle>, setNow: Boolean = false){
    val items = ArrayList<VehicleWrapper>()
    // For example, two vehicles give three items: the two wrapped vehicles with their own ids,
    // then the empty wrapper last.
    items.addAll(vehicles.map { vehicle -> VehicleWrapper(vehicle, vehicle.id) })
    items.addAll(listOf(VehicleWrapper()))
    updateItems(items, setNow)
  }
}

/*
 * Builds the zone list from the nearby zones, the recent zones and two location flags. It shows
 * either a "no nearby" notice, a location-disabled placeholder followed by recent zones, or nearby
 * zones followed by recent ones. The property setters push each new value to the adapter. Only
 * assigning recentZones rebuilds the items, so the other properties should be set before it. The
 * picker also relays the adapter's location requests to its listener, and its filter matches zone
 * numbers.
 */
package io.parking.core.ui.widgets.picker.zone

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import animation.ItemAnimatorFactory
import animators.AnimatedItemAnimator
import animators.NoAnimationItemAnimator
import app.cardpicker.CardPicker
import app.cardpicker.FilterCardPicker
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.zone.Zone
import app.preferences.OperatorLoginPreferenceUtil
import app.resources.ViewIds
import app.zone.picker.ZonePickerAdapter
import app.zone.picker.ZonePickerAdapter.Item
import app.zone.picker.ZonePickerAdapter.ItemType.TYPE_LOCATION_DISABLED
import app.zone.picker.ZonePickerAdapter.ItemType.TYPE_NEARBY
import app.zone.picker.ZonePickerAdapter.ItemType.TYPE_NO_NEARBY
import app.zone.picker.ZonePickerAdapter.ItemType.TYPE_RECENT

class ZonePicker(
  context: Context, attrs: AttributeSet) :
  FilterCardPicker<Item, ZonePickerAdapter, ZonePicker.ZonePickerListener>(context, attrs),
  ZonePickerAdapter.Listener {

  /**
   * The initial value comes from the saved operator login preferences. A Kotlin initializer does
   * not run the setter, so the adapter hears of this value only on a later assignment.
   */
  var locationPhrase: String = OperatorLoginPreferenceUtil(this.context).getLocationPhrase()
    set(value) {
      field = value
      (adapter as ZonePickerAdapter?)?.setCity(value)
    }

  /**
   * The default true is not sent to the adapter either, because the initializer skips the setter.
   */
  var nearbyEnabled: Boolean = true
    set(value) {
      field = value
      (adapter as ZonePickerAdapter?)?.setLocationRequired(value)
    }

  var locationEnabled: Boolean = true
    set(value) {
      field = value
      (adapter as ZonePickerAdapter?)?.setLocationGranted(value)
    }

  /**
   * This is the only setter that calls rebuildItems. Changing nearbyZones or either flag alone
   * leaves the items as they were until recentZones is assigned again.
   */
  var recentZones: List<Zone> = emptyList()
    set(zones) {
      field = zones
      (adapter as ZonePickerAdapter?)?.setZones(zones)
      rebuildItems()
    }

  var nearbyZones: List<Zone> = emptyList()

  private fun rebuildItems() {

    // The title is set only in this branch and is not reset in the other.
    if (!nearbyEnabled && nearbyZones.isEmpty() && recentZones.isEmpty()){
      title = context.getString(R.string.suggested_zones)
      items = listOf(Item(TYPE_NO_NEARBY))
    } else {
      val items = ArrayList<Item>()
      // If nearbyEnabled is false, this condition is false, so any nearbyZones are still listed.
      // With nearbyEnabled and locationEnabled both true, one nearby zone and two recent ones give
      // three items, the nearby zone first.
      if (nearbyEnabled && !locationEnabled) {
        items.add(0, Item(TYPE_LOCATION_DISABLED))
      } else {
        items.addAll(nearbyZones.map { Item(TYPE_NEARBY, it) })
      }
      items.addAll(recentZones.map { Item(TYPE_RECENT, it) })
      this.items = items
    }
  }

  interface ZonePickerListener : CardPicker.Listener<Item> {
    fun onLocationRequest()
  }

  init {
    adapter = ZonePickerAdapter()
    (adapter as ZonePickerAdapter?)?.listener = this
    findViewById<RecyclerView>(ViewIds.recyclerView).apply {
      adapter = this@ZonePicker.adapter
      itemAnimator = ItemAnimatorFactory.create()
    }
  }

  /**
   * The listener must implement ZonePickerListener, or this cast throws. A null listener is
   * skipped.
   */
  override fun onLocationRequest() {
    (listener as ZonePickerListener?)?.onLocationRequest()
  }

  fun setZoneEntryText(zoneEntryText: String?){
    // Null text leaves the adapter's current state unchanged.
    if (zoneEntryText != null) {
      (adapter as ZonePickerAdapter?)?.setState(zoneEntryText)
    }
  }

  override fun filterItems(items: List<Item>?, text: String?): List<Item>? {
    if (findViewById<RecyclerView>(ViewIds.recyclerView).itemAnimator is AnimatedItemAnimator){
      findViewById<RecyclerView>(ViewIds.recyclerView).itemAnimator = NoAnimationItemAnimator()
    }

    // Null text gives an empty list. Items without a zone, such as the placeholder notices,
    // compare null in both modes, so they are always filtered out.
    return items?.filterTo(ArrayList()) {
      if(text == null) {
        false
      } else if(exactMatchOnly) {
        it.zone?.number == text
      } else {
        it.zone?.number?.contains(text) ?: false
      }
    }
  }
}

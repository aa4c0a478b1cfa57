/*
 * Wraps a rate-shortcut adapter in a card picker. Construction hands the adapter and an animator
 * to the inner RecyclerView, and duration changes and selection resets go straight to that
 * adapter.
 */
package io.parking.core.ui.widgets.picker.shortcut

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import animation.ItemAnimatorFactory
import app.cardpicker.CardPicker
import io.parking.core.data.rate.Rate
import ui.shortcut.RateShortcutAdapter
import app.resources.ViewIds

class ShortcutPicker(
  context: Context, attrs: AttributeSet) :
  CardPicker<Rate.Shortcut, RateShortcutAdapter, CardPicker.Listener<Rate.Shortcut>>(
    context,
    attrs) {

  init {
    adapter = RateShortcutAdapter(context)
    findViewById<RecyclerView>(ViewIds.recyclerView).apply {
      adapter = this@ShortcutPicker.adapter
      itemAnimator = ItemAnimatorFactory.create()
    }
  }

  /**
   * The safe call skips the update while no adapter is set. The duration reaches the adapter
   * unchanged.
   */
  override fun setDuration(duration: Long) {
    adapter?.setSelectedDuration(duration)
  }

  fun clearSelection() {
    adapter?.resetSelection()
  }
}

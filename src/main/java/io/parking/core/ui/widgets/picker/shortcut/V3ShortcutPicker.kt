/*
 * Shows rate shortcuts in a card picker, like ShortcutPicker, and adds an even horizontal inset
 * and a background decoration for the items. It also has start and end indicator images, driven by
 * scroll notifications. Moving shows both indicators, and reaching either end hides only that
 * end's indicator. Moving again shows both once more.
 */
package io.parking.core.ui.widgets.picker.shortcut

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.RecyclerView
import animation.ItemAnimatorFactory
import app.cardpicker.BackgroundDecoration
import app.cardpicker.CardPicker
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.rate.Rate
import ui.shortcut.RateShortcutAdapter
import app.resources.ViewIds

class V3ShortcutPicker(
  context: Context, attrs: AttributeSet) :
  CardPicker<Rate.Shortcut, RateShortcutAdapter, CardPicker.Listener<Rate.Shortcut>>(
    context,
    attrs) {

  init {
    adapter = RateShortcutAdapter(context)
    findViewById<RecyclerView>(ViewIds.recyclerView).apply {
      adapter = this@V3ShortcutPicker.adapter
      itemAnimator = ItemAnimatorFactory.create()

      // The same dimension sets both the left and the right padding, so the list is inset evenly.
      updatePadding(
        left = resources.getDimensionPixelSize(R.dimen.shortcut_picker_start_end_padding),
        right = resources.getDimensionPixelSize(R.dimen.shortcut_picker_start_end_padding))
    }

    // Only the end indicator is switched on here. The start one keeps its layout visibility until
    // the first move. The safe call skips an indicator view that is missing from the layout.
    findViewById<ImageView>(ViewIds.endIndicator)?.isVisible = true
    findViewById<RecyclerView>(ViewIds.recyclerView).addItemDecoration(
      BackgroundDecoration(context))
  }

  /**
   * This runs on every move, so an indicator hidden at an end comes back as soon as the list moves
   * away from it.
   */
  override fun notifyMoved() {
    findViewById<ImageView>(ViewIds.startIndicator)?.isVisible = true
    findViewById<ImageView>(ViewIds.endIndicator)?.isVisible = true
  }

  override fun notifyReachedEnd() {
    findViewById<ImageView>(ViewIds.endIndicator)?.isVisible = false
  }

  override fun notifyReachedStart() {
    findViewById<ImageView>(ViewIds.startIndicator)?.isVisible = false
  }

  override fun setDuration(duration: Long) {
    adapter?.setSelectedDuration(duration)
  }
}

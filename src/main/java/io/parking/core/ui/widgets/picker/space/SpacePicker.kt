/*
 * Lets the user narrow a list of parking spaces by typing. Each space's number is matched against
 * the filter text. The first filtering pass turns off the list's item animations.
 */
package io.parking.core.ui.widgets.picker.space

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import animation.ItemAnimatorFactory
import animators.AnimatedItemAnimator
import animators.NoAnimationItemAnimator
import app.cardpicker.CardPicker
import app.cardpicker.FilterCardPicker
import io.parking.core.data.space.Space
import spaces.SpaceAdapter
import app.resources.ViewIds

class SpacePicker(
  context: Context, attrs: AttributeSet) :
  FilterCardPicker<Space, SpaceAdapter, CardPicker.Listener<Space>>(context, attrs){

  init {
    adapter = SpaceAdapter()
    findViewById<RecyclerView>(ViewIds.recyclerView).apply {
      adapter = this@SpacePicker.adapter
      itemAnimator = ItemAnimatorFactory.create()
    }
  }

  override fun filterItems(items: List<Space>?, text: String?): List<Space>? {
    // Once replaced, the animated animator is never put back anywhere in this class, so later list
    // updates are not animated.
    if (findViewById<RecyclerView>(ViewIds.recyclerView).itemAnimator is AnimatedItemAnimator){
      findViewById<RecyclerView>(ViewIds.recyclerView).itemAnimator = NoAnimationItemAnimator()
    }
    // Null items give null, and null text gives an empty list. For text "12", the loose match
    // keeps "112" and "12A". The exact match keeps only "12".
    return items?.filterTo(ArrayList()) {
      if(text == null) {
        false
      } else if(exactMatchOnly) {
        it.number == text
      } else {
        it.number.contains(text)
      }
    }
  }

  fun getHasFilter(): Boolean {
    // This is true only when filterText is non-null and not blank. The run block ignores its
    // receiver and reads filterText again.
    return filterText?.run { !filterText.isNullOrBlank() } ?: false
  }

  fun updateSpaces(spaces: List<Space>, setNow: Boolean){
    updateItems(spaces, setNow)
  }
}

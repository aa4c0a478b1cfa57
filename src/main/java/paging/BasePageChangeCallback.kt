package paging

import androidx.viewpager2.widget.ViewPager2

/**
 * Page change callback that knows whether the user is dragging the pager: from the start of a
 * drag until the pager comes to rest.
 */
abstract class BasePageChangeCallback : ViewPager2.OnPageChangeCallback() {

    var isDragging = false
        private set

    override fun onPageScrollStateChanged(state: Int) {
        super.onPageScrollStateChanged(state)
        when (state) {
            ViewPager2.SCROLL_STATE_DRAGGING -> isDragging = true
            ViewPager2.SCROLL_STATE_IDLE -> isDragging = false
        }
    }
}

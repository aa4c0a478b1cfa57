/*
 * Feeds a ViewPager2 from the given list of controller fragments: the item count is the list size,
 * and each position returns its list element.
 */
package app.pager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.payment2.BaseToolbarController

class PagerAdapter(
    fa: FragmentActivity,
    private val fragments: List<BaseToolbarController>
) : FragmentStateAdapter(fa) {

    override fun getItemCount(): Int = fragments.size

    override fun createFragment(position: Int): Fragment = fragments[position]
}

/*
 * Gives each caller a new AnimatedItemAnimator as its list's item animator.
 */
package animation

import androidx.recyclerview.widget.RecyclerView
import animators.AnimatedItemAnimator

object ItemAnimatorFactory {
    fun create(): RecyclerView.ItemAnimator = AnimatedItemAnimator()
}

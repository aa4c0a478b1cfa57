package animators

import androidx.recyclerview.widget.DefaultItemAnimator

/**
 * The animator lists start with: items fade and move.
 */
class AnimatedItemAnimator : DefaultItemAnimator()

/**
 * Changes without animation.
 */
class NoAnimationItemAnimator : DefaultItemAnimator() {
    init {
        addDuration = 0
        removeDuration = 0
        moveDuration = 0
        changeDuration = 0
        supportsChangeAnimations = false
    }
}

/*
 * Stores the user id that the review screens pass through setUserId, overwriting any earlier
 * value, including with null.
 */
package app.review

import decorator.ContextDecorator

class ReviewViewModel(private val appReviewPreferences: AppReviewPreferences,
                      private val contextDecorator: ContextDecorator) {

    private var userId: Long? = null

    fun setUserId(userId: Long?) {
        this.userId = userId
    }
}

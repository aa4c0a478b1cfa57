package app.checkout

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.review.ReviewState
import app.review.ReviewStateViewModel
import app.review.YesReview
import javax.inject.Inject

/**
 * Picks the next action once a session is created. A created session asks the review state first:
 * a review wins, then the SMS preferences when the zone offers SMS, else nothing.
 */
class AfterSessionCreatedCoordinator @Inject constructor(
    private val reviewStateViewModel: ReviewStateViewModel
) {

    private var showSmsPreferences = false

    /** Id of the session created last, kept until the review state answers for it. */
    private var createdSessionId: Long? = null

    private val nextState = MediatorLiveData<ConfirmPaymentAction>().apply {
        addSource(reviewStateViewModel.getState()) { onReviewState(it) }
    }

    fun postSessionFlag(switchChecked: Boolean) {
        showSmsPreferences = switchChecked
    }

    fun sessionCreated(sessionId: Long) {
        createdSessionId = sessionId
        reviewStateViewModel.requestReview()
    }

    fun nextState(): LiveData<ConfirmPaymentAction> = nextState

    private fun onReviewState(state: ReviewState) {
        // Review states that arrive before any session is created are not answers to a request.
        val sessionId = createdSessionId ?: return
        createdSessionId = null
        nextState.value = when {
            state is YesReview -> DisplayAppReview(state.userId)
            showSmsPreferences -> DisplaySmsPreferences(sessionId)
            else -> DisplayNothing()
        }
    }
}

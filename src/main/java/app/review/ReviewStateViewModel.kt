/*
 * Merges the user, the session list, the app settings and explicit review requests into one
 * LiveData of ReviewState. A MediatorLiveData subscribes to all four sources. The user and session
 * handlers cache data or emit DoNotReview on error, and the settings handler caches whether
 * reviews are enabled. Each requestReview bumps the stored session count before resolving a state.
 * Sources are only listened to while getState has an active observer.
 */
package app.review

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import app.preferences.SettingsRepository
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository

class ReviewStateViewModel(private val appReviewPreferences: AppReviewPreferences,
                           sessionRepository: SessionRepository,
                           userRepository: UserRepository,
                           private val appSettingsRepo: SettingsRepository) {
    /**
     * These values are cached from the sources; each stays null until its source delivers a value.
     */
    private var reviewAllowed: Boolean? = null
    private var userId: Long? = null
    private var sessions: List<Session>? = null
    private var answered: Boolean? = null

    private val userLiveData: LiveData<Resource<User>> = userRepository.load()
    private val sessionsLiveData: LiveData<Resource<List<Session>>> = sessionRepository.getAll()
    private val askTrigger = MutableLiveData<Boolean>()

    private val viewState = MediatorLiveData<ReviewState>()

    init {
        viewState.apply {
            addSource(userLiveData) { handleUserResource(it) }
            addSource(sessionsLiveData) { handleSessionsResource(it) }
            addSource(askTrigger) {
                answered = it
                // The counter is incremented before resolveState reads it, so a stored 3 becomes 4
                // and resolveState receives 4.
                appReviewPreferences.setSessionCount(appReviewPreferences.getSessionCount() + 1)
                resolveState(appReviewPreferences.getSessionCount(), appReviewPreferences.getLastInstantAsked())
            }
            addSource(appSettingsRepo.getSettings()) {
                if(it.status == Status.SUCCESS) {
                    reviewAllowed = it.data?.isReviewEnabled()
                }
            }
        }
    }

    private fun resolveState(sessionCount: Int, lastInstantAsked: Long) {
        // DoNotReview is emitted here only once a user id has been cached, so a request made
        // before the user loads changes nothing.
        val userId = userId
        if(userId != null)
            viewState.value = DoNotReview()
    }

    private fun emitDoNotReview() {
        viewState.value = DoNotReview()
    }

    private fun handleUserResource(resource: Resource<User>) {
        when(resource.status) {
            Status.ERROR -> {
                emitDoNotReview()
            }
            Status.SUCCESS -> {
                // A successful load with a null user or null id is treated like an error and emits
                // DoNotReview; otherwise the id is cached and nothing is emitted.
                resource.data?.id?.let {
                    userId = it.toLong()
                } ?: emitDoNotReview()
            }
            else -> {}
        }
    }

    private fun handleSessionsResource(resource: Resource<List<Session>>) {
        when(resource.status) {
            Status.ERROR -> {
                emitDoNotReview()
            }
            Status.SUCCESS -> {
                sessions = resource.data
            }
            else -> {}
        }
    }

    fun getState(): LiveData<ReviewState> = viewState
    fun requestReview() {
        askTrigger.value = true
    }
}

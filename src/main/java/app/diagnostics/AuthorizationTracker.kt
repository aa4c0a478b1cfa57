/*
 * Keeps the crash reporter's user id in step with sign-in state. start subscribes to authorization
 * events: after authorization completes it pushes the repository's user id, and on an unauthorized
 * event it clears it. start also pushes the current user id directly, without waiting for any
 * event. Errors from both streams are only logged at debug level.
 */
package app.diagnostics

import io.parking.core.data.SchedulerPool
import io.parking.core.data.api.AuthorizationEventProvider
import io.parking.core.data.api.AuthorizationEventProvider.Event
import io.parking.core.data.user.UserRepository
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import timber.log.Timber
import javax.inject.Inject

/** Listens for [Event]s from the [AuthorizationEventProvider] and updates reporting metadata. */
class AuthorizationTracker @Inject internal constructor(
  private val reporter: CrashReporter,
  private val userRepo: UserRepository,
  private val authEvents: AuthorizationEventProvider,
  private val schedulerPool: SchedulerPool) {

  /**
   * Hold the subscriptions made by start. Each one is disposed from its own doFinally.
   */
  private var authSubscription: Disposable? = null
  private var userIdSubscription: Disposable? = null

  fun start() {
    authSubscription = authEvents.toFlowable()
        .flatMap { event ->
          when (event) {
            // The user id is read again on every completed authorization, so the reporter is
            // tagged with whoever just signed in.
            Event.AUTHORIZATION_COMPLETE -> observeUserId(reporter, userRepo)
            Event.UNAUTHORIZED -> {
              // Clears the reported user id so that later reports are not tied to the signed-out
              // user.
              reporter.resetUserId()

              Flowable.just(Unit)
            }
            else -> Flowable.just(Unit)
          }
        }
        .observeOn(schedulerPool.io)
        .doFinally { authSubscription?.dispose() }
        .subscribe({}, { Timber.d(it) })

    // Runs alongside the event stream, so an already signed-in user is reported without an
    // authorization event.
    userIdSubscription = userRepo.userId
        .subscribeOn(schedulerPool.io)
        .doFinally { userIdSubscription?.dispose() }
        .subscribe({ reporter.setUserId(it.toString()) }, { Timber.d(it) })
  }

  /**
   * Sets the id on the main thread and converts the result to a Flowable so that it fits the
   * flatMap in start.
   */
  private fun observeUserId(reporter: CrashReporter,
                            userRepository: UserRepository): Flowable<Unit> =
  // A new observable is return to transform ids to Unit to meet the Rx contract.
      userRepository.userId
          .observeOn(schedulerPool.mainThread)
          .doOnSuccess { id -> reporter.setUserId(id.toString()) }
          .map {}
          .toFlowable()
}

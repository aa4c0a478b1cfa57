package app.parking.session

import app.payment2.Action
import app.preferences.AppSettings
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionService
import io.parking.core.data.user.User
import io.parking.core.data.user.UserService
import app.util.Event

/**
 * Reducer for a [SessionViewModel.ViewState] representing a parking session.
 *
 *
 * It drives state changes based on App or HTTP API events.
 */
internal class AppReducer {


  /**
   * Custom reduce method for responding to API call responses and updating state.
   */
  fun reduce(state: SessionViewModel.ViewState,
             action: Action<*>): SessionViewModel.ViewState {
    // Every branch returns a copy and leaves the fields it does not handle untouched. Unlisted
    // actions return state as is. A null payload also leaves state unchanged, except for settings,
    // which always overwrite locationPhrase, even with null.
    return when (action) {
      is LoadUserAction -> action.value
          ?.let { state.copy(user = Event(it)) }
          ?: state
      is ValidationRequestAction -> action.value
          ?.let {
            when (it.status) {
              // Only a successful validation replaces the shown session. Other statuses are
              // recorded on addValidationRequest, and the previous session stays.
              Status.SUCCESS -> state.copy(session = Event(it),
                  addValidationRequest = Event(it))
              else -> state.copy(addValidationRequest = Event(it))
            }
          }
          ?: state
      is SessionLoadAction -> action.value
          ?.let { state.copy(session = Event(it)) }
          ?: state
      is ReceiptRequestAction -> action.value
          ?.let { state.copy(receiptRequest = Event(it)) }
          ?: state
      is StopParkingAction -> action.value
          ?.let {
            // The session is taken from the stop response and rewrapped as SUCCESS. When the
            // response carries no data, session becomes null instead of keeping the previous
            // value.
            state.copy(
                session = it.data
                    ?.let { data -> Event(Resource(Status.SUCCESS, data.session)) },
                stopParkingRequest = Event(it))
          }
          ?: state
      is UpdateEmailAction -> action.value
          ?.let { state.copy(updateEmailRequest = Event(it)) }
          ?: state
      is AppSettingsAction -> state.copy(locationPhrase = action.value?.getDefaultLocationLabel())
      is AppInfoAction -> action.value
          ?.let { state.copy(isSingleZone = it.isSingleZone) } ?: state
      else -> state
    }
  }

  /**
   * Actions this reducer responds to.
   */
  companion object AppAction {

    /** Represents an action carrying the [AppInfo].  */
    data class AppInfoAction(val appInfo: AppInfo) : Action<AppInfo>(appInfo)

    /**
     * Represents an app action in response to loading the [Session] actively selected by the user.
     */
    data class SessionLoadAction(val resource: Resource<Session>?) : Action<Resource<Session>>(
        resource)

    /**
     * Represents an app action in response to a receipt request for paid sessions.
     */
    data class ReceiptRequestAction(val resource: Resource<Any>?) : Action<Resource<Any>>(resource)

    /**
     * Represents an app action in response to stopping the parking session.
     */
    data class StopParkingAction(val resource: Resource<SessionService.StopResponse>?) :
        Action<Resource<SessionService.StopResponse>>(resource)

    /**
     * Represents an app action in response to adding a validation to the [Session].
     */
    data class ValidationRequestAction(val resource: Resource<Session>?) :
        Action<Resource<Session>>(
            resource)

    /**
     * Represents an app action loading the [User] profile.
     */
    data class LoadUserAction(val resource: Resource<User>?) : Action<Resource<User>>(resource)

    /** Represents an action to update the current [User]'s email.  */
    data class UpdateEmailAction(val resource: Resource<UserService.UserUpdates>?) :
        Action<Resource<UserService.UserUpdates>>(resource)

    /** Represents an action carrying the loaded [AppSettings].  */
    data class AppSettingsAction(val appSettings: AppSettings) : Action<AppSettings>(appSettings)
  }

  /** App info used by the session state.   */
  data class AppInfo(val isSingleZone: Boolean = false)
}

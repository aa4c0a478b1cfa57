/*
 * Turns each action into a new ActiveSessionViewModel.ViewState by copying the current state with
 * only the matching fields changed. The nested data classes in Actions are the messages, and each
 * carries its value as the Action payload. Actions with a null payload, and any type that no
 * branch matches, return the given state unchanged. Quick park lists keep only one session from
 * each group of repeated sessions.
 */
package app.session

import app.payment2.Action
import app.preferences.AppSettings
import app.sessions.ui.sortActiveFirst
import io.parking.core.data.session.Session
import io.parking.core.data.zone.Zone

/**
 * Separates the zone, vehicle and duration parts of a session key.
 */
const val KEY_DELIMITER = ","

class ActiveSessionReducer {
    companion object Actions {

        // sessions
        data class SessionsLoading(val sessions: List<Session>?) : Action<List<Session>>(sessions)
        data class SessionsLoaded(val sessions: List<Session>?) : Action<List<Session>>(sessions)

        // quick park
        data class QuickParkLoading(val sessions: List<Session>?) : Action<List<Session>>(sessions)
        data class QuickParkLoaded(val sessions: List<Session>?) : Action<List<Session>>(sessions)

        // Get quote
        data class QuoteLoaded(val quoteRequest: QuoteInfo) : Action<QuoteInfo>(quoteRequest)
        /**
         * The payload is always null, whatever data holds.
         */
        data class ClearQuote(val data: Any? = null) : Action<Any>(null)

        // single zone
        data class ClearZone(val data: Any? = null) : Action<Any>(null)
        data class SingleZoneLoaded(val zone: Zone?) : Action<Zone>(zone)
        data class RequestQuote(val data: Any? = null) : Action<Any>(null)
        data class ErrorAction(val errorType: ErrorInfo?) : Action<ErrorInfo>(errorType)

        /**
         * app settings
         */
        data class AppSettingsLoaded(val appSettings: AppSettings) : Action<AppSettings>(appSettings)

        /**
         * Quote info
         */
        data class QuoteInfo(
            val quoteId: Long,
            val zoneName: String,
            val zoneNumber: String,
            val spaceOrLPN: String,
            val smsEnabled: Boolean,
            val isCommercialZone: Boolean
        )

        data class ErrorInfo(val errorType: ActiveSessionViewModel.ViewState.ErrorType, val errorMessage: String? = null)
    }

    /**
     * Builds the key from zone id, vehicle id and duration in seconds. For example, zone 7,
     * vehicle 3, start 1000 and end 4600 give "7,3,3600".
     */
    private fun sessionKey(session: Session): String =
        "${session.zone.id}$KEY_DELIMITER${session.vehicle?.id}$KEY_DELIMITER${session.endTime.toEpochSecond() - session.startTime.toEpochSecond()}"

    /**
     * Groups sessions that have a vehicle by key, then returns the first session of each group
     * with at least two members. Sessions seen once, and those without a vehicle, are dropped, and
     * an empty input gives an empty list. The map keeps keys in first-seen order, so the output
     * follows the order of the input.
     */
    private fun findDuplicateSessions(sessions: List<Session>): List<Session> {
        val duplicateSessions = mutableMapOf<String, MutableList<Session>>()
        sessions.filter { it.vehicle != null }.forEach { session ->
            val key = sessionKey(session)
            if (duplicateSessions.containsKey(key).not()) {
                duplicateSessions[key] = mutableListOf()
            }
            duplicateSessions[key]?.add(session)
        }
        // For example, two sessions keyed "7,3,3600" and one keyed "9,3,600" yield just the
        // earlier "7,3,3600" session.
        return duplicateSessions.values.filter { it.size > 1 }
            .map { it.first() }
    }

    fun reduce(state: ActiveSessionViewModel.ViewState, action: Action<*>): ActiveSessionViewModel.ViewState =
        when (action) {
            // active sessions
            is Actions.SessionsLoading, is Actions.SessionsLoaded -> {
                // A null payload returns the state as it is, so the loading flag also stays as it
                // was.
                val sessions = (action.payload as List<Session>?)
                if (sessions != null) {
                    // The loading flag is true only for SessionsLoading, so SessionsLoaded with
                    // the same list clears it.
                    state.copy(
                        activeSessions = sessions.sortActiveFirst(),
                        activeSessionsLoading = action is Actions.SessionsLoading
                    )
                } else {
                    state
                }
            }

            // quick park
            is Actions.QuickParkLoading, is Actions.QuickParkLoaded -> {
                val sessions = (action.payload as List<Session>?)
                if (sessions != null) {
                    state.copy(
                        quickSessions = findDuplicateSessions(sessions),
                        quickSessionsLoading = action is Actions.QuickParkLoading
                    )
                } else {
                    state
                }
            }
            // quote
            is Actions.QuoteLoaded -> {
                val quoteData = action.payload
                // A null payload sets all six quote fields to null.
                state.copy(
                    quoteId = quoteData?.quoteId, zoneName = quoteData?.zoneName, zoneNumber =
                    quoteData?.zoneNumber, spaceOrLPN = quoteData?.spaceOrLPN, smsEnabled = quoteData?.smsEnabled,
                    isCommercialZone = quoteData?.isCommercialZone
                )
            }
            is Actions.RequestQuote, is Actions.ClearQuote -> {
                // Only four fields are cleared; smsEnabled and isCommercialZone keep their last
                // values.
                state.copy(
                    quoteId = null,
                    zoneName = null,
                    zoneNumber = null,
                    spaceOrLPN = null
                )
            }

            // single zone
            is Actions.SingleZoneLoaded -> {
                // A null zone records SINGLE_ZONE_CLOSED but leaves any earlier zone in place.
                if (action.zone == null) {
                    state.copy(errorType = ActiveSessionViewModel.ViewState.ErrorType.SINGLE_ZONE_CLOSED)
                } else {
                    state.copy(zone = action.zone)
                }
            }
            is Actions.ClearZone -> {
                state.copy(zone = null)
            }
            is Actions.ErrorAction -> {
                // serverErrorMessage is overwritten even when errorMessage is null, which clears
                // an earlier message.
                val errorInfo = action.payload as Actions.ErrorInfo
                state.copy(errorType = errorInfo.errorType, serverErrorMessage = errorInfo.errorMessage)
            }
            is Actions.AppSettingsLoaded -> {
                val appSettings = action.payload
                if (appSettings != null) {
                    state.copy(appSettings = appSettings)
                } else {
                    state
                }
            }

            else -> state
        }
}

package app.history

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import app.preferences.OperatorLoginPreferenceUtil
import io.parking.core.data.Resource
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.user.UserRepository

class HistoryViewModel(
        /**
         * Data source for all session-related logic.
         */
        private val repository: SessionRepository,
        /**
         * Data source for user information.
         */
        private val userRepository: UserRepository,
        /**
         * Preferences util for current operator
         */
        private val operatorLoginPreferenceUtil: OperatorLoginPreferenceUtil
) : ViewModel() {

    /**
     * Evaluated once, when the view model is built. The fragment passes it to the adapter as
     * isShowLocation.
     */
    val hasSingleZone = operatorLoginPreferenceUtil.getSingleZone() != null

    /**
     * Expired sessions from the repository.
     * @return The data being observed for the list of expired sessions.
     */
    val expiredSessions: LiveData<Resource<List<Session>>>
        get() = repository.getExpired()

    /**
     * The label follows the resources of the given context; see getLocationLabel.
     */
    fun getLocationPhrase(context: Context): String {
        return operatorLoginPreferenceUtil.getLocationLabel(context)
    }
}

/*
 * Exposes authorization state and app settings to a UI. Authorization events become a LiveData of
 * booleans; settings come from SettingsRepository, either as a Resource LiveData or, for the
 * find-parking flag, through a coroutine that reads on the IO context and calls back on the main
 * context.
 */
package app.pager

import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import androidx.lifecycle.toLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.coroutines.CoroutineContextProvider
import app.preferences.AppSettings
import app.preferences.SettingsRepository
import io.parking.core.data.Resource
import io.parking.core.data.api.AuthorizationEventProvider
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PagerViewModel(
    private val authEventProvider: AuthorizationEventProvider,
    private val settingsRepo: SettingsRepository,
    private val coroutineContextProvider: CoroutineContextProvider
) : ViewModel() {

    private fun isAuthorized(event: AuthorizationEventProvider.Event): Boolean {
        // Every event other than UNAUTHORIZED counts as authorized, so any other event value
        // yields true.
        return event != AuthorizationEventProvider.Event.UNAUTHORIZED
    }

    fun getAuthorizationLiveData(): LiveData<Boolean> {
        return authEventProvider.toFlowable().toLiveData().map(this::isAuthorized)
    }

    fun getFindParkingEnabled(returnBody: (Boolean) -> Unit): Job {
        return viewModelScope.launch(coroutineContextProvider.io) {
            val settings = settingsRepo.fetchSettings()
            val findParkingEnabled = settings.isFindParkingEnabled()
           // Switches to the main context before invoking returnBody; if viewModelScope is
           // cancelled by then, the callback does not run.
           viewModelScope
                .launch(coroutineContextProvider.main()) {
                    returnBody(findParkingEnabled)
                }
        }
    }

    fun getSettingsResource(): LiveData<Resource<AppSettings>> {
        return settingsRepo.getSettings(true)
    }
}

/*
 * Exposes account data and actions to a screen by delegating to the user, card and settings
 * sources, the auth client and the operator login preferences. The user LiveData maps each loaded
 * Resource to its data. updateUser only sends an update while that user has a value, and it maps
 * each resulting Resource through updateResult. updateResult drives the shared loading and
 * errorType LiveData and turns the status into a Boolean. LiveData.map runs only while observed,
 * so callers must observe the returned LiveData for loading and errorType to change.
 */
package app.account2

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.ViewModel
import app.preferences.OperatorLoginPreferenceUtil
import app.preferences.SettingsRepository
import io.parking.core.data.AbsentLiveData
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.auth.AuthClient
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.user.UserService
import io.parking.core.data.usersettings.UserSettingsProvider

class AccountViewModel(
    private val authClient: AuthClient,
    private val userRepository: UserRepository,
    private val userSettings: UserSettingsProvider,
    private val preferences: OperatorLoginPreferenceUtil,
    private val cardRepository: CardRepository,
    private val settingsRepo: SettingsRepository
) : ViewModel() {
    fun deleteAccount(): LiveData<Resource<Unit>> {
        return userRepository.deleteAccount()
    }

    fun getCards(): LiveData<Resource<List<Card>>> = cardRepository.getAll()
    fun getPreferredLanguage(): String = preferences.getCountryIso()

    val errorType = MutableLiveData<AccountError>()
    var refreshPending = true

    enum class AccountError {
        INVALID_INPUT,
        SPLIT_ACCOUNT_ERROR,
        SERVER_ERROR
    }

    val loading = MutableLiveData<Boolean>()

    /**
     * Holds null whenever the Resource carries no data, for example while loading or on an error
     * without cached data.
     */
    val user = userRepository.load().map(::extractUser)

    /**
     * loading is posted true before the null check; it goes back to false when there is no user,
     * otherwise updateResult posts it back to false.
     */
    fun updateUser(userUpdates: UserService.UserUpdates): LiveData<Boolean> = loading.postValue(true).let {
        // With no user value, which also happens while user has no active observer, no update
        // request is made and the returned LiveData emits nothing.
        if (user.value == null) AbsentLiveData.create<Boolean>().also { loading.postValue(false) }
        else userRepository.update(userUpdates).map(::updateResult)
    }

    val userIso get() = userSettings.userIso

    private fun extractUser(user: Resource<User>): User? = user.data

    /**
     * Log the user out.
     */
    fun logout() = authClient.logout()

    private fun updateResult(result: Resource<*>?): Boolean {
        // Loading stays true only while the Resource is LOADING, and a null result clears it.
        loading.postValue(result?.status == Status.LOADING)

        if (result?.status == Status.ERROR) {
            // Codes other than 400, 403 and 500, or a missing error, post nothing, so errorType
            // keeps its previous value; for example a 404 posts nothing and returns false.
            when (result.error?.code) {
                400 -> errorType.postValue(AccountError.INVALID_INPUT)
                500 -> errorType.postValue(AccountError.SERVER_ERROR)
                403 -> errorType.postValue(AccountError.SPLIT_ACCOUNT_ERROR)
            }
        }

        // Observers can see false during LOADING before a final true on SUCCESS.
        return result?.status == Status.SUCCESS
    }
}

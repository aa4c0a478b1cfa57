/*
 * Requests an initial phone token and reports progress through LiveData. requestCode clears the
 * previous error, sets the crash reporter user id to the phone, and prefixes the number with a
 * plus. It then maps each auth resource to a Boolean while updating loading and error as side
 * effects.
 */
package app.login

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import app.diagnostics.FirebaseCrashReporter
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.auth.AuthClient
import io.parking.core.data.auth.AuthService

class ReceiveCodeViewModel(
    private val authClient: AuthClient,
    private val crashlyticsCrashReporter: FirebaseCrashReporter
) : ViewModel() {
    internal val loading = MutableLiveData<Boolean>()
    internal val error = MutableLiveData<ReceiveCodeError>()

    init {
        loading.postValue(false)
    }

    // Yields null when an error resource carries no error details
    private fun mapRequestResult(resource: Resource<Void>?) : Boolean? {
        // LOADING yields false, so observers see false before the final true or false result; a
        // null resource falls to the else branch.
        return when(resource?.status) {
            Status.LOADING -> {
                loading.postValue(true)
                false
            }
            Status.SUCCESS -> {
                loading.postValue(false)
                true
            }
            Status.ERROR -> {
                loading.postValue(false)
                resource?.error?.let { apiError ->
                    when(apiError.code) {
                        // All error codes map to SERVER, so the controller shows its server error
                        // for any failure that carries details.
                        402, 400, 404 -> {
                            error.postValue(ReceiveCodeError.SERVER)
                        }
                        else -> {
                            error.postValue(ReceiveCodeError.SERVER)
                        }
                    }
                    false
                }
            }
            else -> {
                loading.postValue(false)
                false
            }
        }
    }

    private fun logCrashMessage(s: String) {
        crashlyticsCrashReporter.setUserId(s)
    }

    fun clearError() = error.postValue(null)

    fun requestCode(phone: String) : LiveData<Boolean?> {
        this.clearError()
        this.logCrashMessage(phone)
        // For example, 123 is sent as +123; mapRequestResult runs on each emitted resource.
        return authClient.requestInitialToken(AuthService.Method.PHONE, "+$phone")
                .map { mapRequestResult(it) }
    }

    enum class ReceiveCodeError {
        SERVER,
    }
}

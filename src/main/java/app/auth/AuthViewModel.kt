/*
 * Holds the state of a PIN entry screen and runs the credential calls behind it. Each change to
 * the input clears the error and revalidates the input locally against the region code and PIN
 * length, then publishes the result to valid; validation errors are shown only when the caller
 * asks for an explicit check. authenticate, resetPin and createUser each send the current input to
 * the auth client and set loading while the call runs. On success they mark completed; on failure
 * they post the exception to error.
 */
package app.auth

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.parking.core.data.auth.AuthClient
import io.parking.core.data.auth.AuthService
import io.parking.core.data.auth.CredentialException
import io.reactivex.disposables.Disposable

class AuthViewModel(private val pinLength : Int, private val authClient : AuthClient) : ViewModel() {
    enum class AuthStep {
        Enter,
        Reset,
        Create,
        ConfirmRegister,
        ConfirmReset
    }

    private var authSubscription : Disposable? = null
    private var resetSubscription : Disposable? = null
    private var createSubscription : Disposable? = null

    private var regionCode : String? = null

    val loading = MutableLiveData(false)
    val error : MutableLiveData<Exception> = MutableLiveData()
    val input : MutableLiveData<String> = MutableLiveData()
    val valid : MutableLiveData<Boolean> = MutableLiveData()
    val step : MutableLiveData<AuthStep> = MutableLiveData(AuthStep.ConfirmRegister)
    val completed : MutableLiveData<Boolean> = MutableLiveData()

    /**
     * postValue lets errors be posted from any thread; null clears a shown error.
     */
    private fun postError(ex : Exception?){
        error.postValue(ex)
    }

    private fun clearError(){
        postError(null)
    }

    fun setRegionCode(regionCode : String?){
        this.regionCode = regionCode
    }

    fun onInputChanged(inputValue : String){
        clearError()
        this.input.value = inputValue
        valid.value = validateInput()
    }

    /**
     * Returns true when the local validator accepts the input, treating missing input as empty
     * text. With requireExplicitTrigger false, a failure returns false without posting an error,
     * so typing does not flash errors.
     */
    fun validateInput(requireExplicitTrigger : Boolean = false) : Boolean {
        try{
            AuthClient.LocalCredentialValidator.also {
                it.validate(input.value ?: "", regionCode, pinLength)
            }
            return true
        }catch (e : CredentialException){
            when(requireExplicitTrigger){
                true -> postError(e)
                false -> {}
            }
        }
        return false
    }

    fun authenticate(method : AuthService.Method, value : String, code : String?){
        loading.postValue(true)
        // input must already be set, since it is unwrapped with !!; the subscription disposes
        // itself when the call ends.
        authSubscription = authClient.authenticate(method, value, input.value!!, code)
                .doFinally { authSubscription?.dispose() }
                .subscribe(
                        {
                            loading.postValue(false)
                            // setValue must run on the main thread, unlike the postValue calls
                            // around it.
                            completed.setValue(true)
                        },
                        { ex ->
                            loading.postValue(false)
                            // A Throwable that is not an Exception posts null, which clears the
                            // error.
                            postError(ex as? Exception)
                        }
                )
    }

    fun resetPin(method : AuthService.Method, value : String, code : String?){
        loading.postValue(true)
        resetSubscription = authClient.resetPin(method, value, input.value!!, code)
                .doFinally { resetSubscription?.dispose() }
                .subscribe(
                        {
                            loading.postValue(false)
                            completed.setValue(true)
                        },
                        { ex ->
                            loading.postValue(false)
                            postError(ex as Exception)
                        }
                )
    }

    override fun onCleared() {
        createSubscription?.dispose()
        super.onCleared()
    }

    fun createUser(method : AuthService.Method, value : String, code : String?){
        loading.postValue(true)
        // Kept so that onCleared can dispose this call.
        createSubscription = authClient.createUser(method, value, input.value!!, code)
                .subscribe(
                        {
                            loading.postValue(false)
                            completed.setValue(true)
                        },
                        { ex ->
                            loading.postValue(false)
                            postError(ex as Exception)
                        }
                )
    }
}

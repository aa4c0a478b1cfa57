package login

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.auth.AuthClient
import io.parking.core.data.auth.AuthService
import io.parking.core.data.auth.CredentialException
import io.parking.core.data.auth.UnknownErrorException
import io.parking.core.data.auth.WrongCredentialException
import javax.inject.Inject

/**
 * Code entry for [EnterCodeFragment]: holds the login method and value the code was sent to,
 * confirms the entered code and re-sends it (text, e-mail or voice call).
 */
class EnterCodeViewModel @Inject constructor(private val authClient: AuthClient) : ViewModel() {

    data class Action(val type: Type, val token: String?) {
        enum class Type { EXISTING, NEW }
    }

    lateinit var method: AuthService.Method
        private set
    lateinit var value: String
        private set
    var iso: String? = null
        private set

    private var code = ""

    /** True once a whole code has been entered, until its verification ends. */
    val loading = MutableLiveData<Boolean>()
    val verifyLoading = MutableLiveData<Boolean>()
    val credentialError = MutableLiveData<CredentialException?>()

    fun initialize(method: AuthService.Method, value: String, iso: String?) {
        this.method = method
        this.value = value
        this.iso = iso
    }

    fun setCode(code: String) {
        this.code = code
        credentialError.value = null
        if (code.length == CODE_LENGTH) loading.value = true
    }

    /** Each read checks the code locally and, when it passes, confirms it with the server. */
    val verificationResult: LiveData<Action?>
        get() {
            try {
                AuthClient.LocalCredentialValidator.validate(code, null, CODE_LENGTH)
            } catch (e: CredentialException) {
                loading.value = false
                credentialError.value = e
                return MutableLiveData()
            }
            return authClient.confirm(method, value, code).map { onConfirmResult(it) }
        }

    private fun onConfirmResult(resource: Resource<AuthService.ConfirmationResponse>?): Action? {
        when (resource?.status) {
            Status.LOADING -> verifyLoading.value = true
            Status.SUCCESS -> {
                verifyLoading.value = false
                loading.value = false
                return resource.data?.let {
                    Action(if (it.existingUser) Action.Type.EXISTING else Action.Type.NEW, it.temporaryPassword)
                }
            }
            Status.ERROR -> {
                verifyLoading.value = false
                loading.value = false
                // The server answers 400 for a wrong, expired or used-up code.
                credentialError.value = if (resource.error?.code == 400) {
                    WrongCredentialException(resource.message)
                } else {
                    UnknownErrorException()
                }
            }
            else -> {}
        }
        return null
    }

    /** Each read sends the code again by the same method. */
    val codeSentStatus: LiveData<Status?>
        get() = authClient.requestCode(method, value).map { it?.status }

    /** Each read asks for the code by a voice call to the phone number. */
    val callStatus: LiveData<Status?>
        get() = authClient.requestCode(AuthService.Method.VOICE, value).map { it?.status }

    companion object {
        const val CODE_LENGTH = 6
    }
}

/*
 * Handles sign-in, sign-up, PIN reset and logout by coordinating the auth service, the token
 * client, the local database and the helpshift session. Code requests and confirmation are wrapped
 * in NetworkUnboundResource and exposed as LiveData. authenticate, createUser and resetPin are Rx
 * chains subscribed on the io scheduler and observed on the main thread. A successful verify or
 * create response supplies the userId and password for tokenClient.requestTokens; the user is then
 * saved and logged into helpshift, and only after that is AUTHORIZATION_COMPLETE pushed. resetPin
 * ends by calling authenticate, so a successful reset also logs the user in.
 */
package io.parking.core.data.auth

import androidx.annotation.MainThread
import androidx.lifecycle.LiveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.toLiveData

import payment.BasePaymentController
import payment.ResultCallback

import io.parking.core.data.AbsentLiveData
import io.parking.core.data.AppExecutors
import io.parking.core.data.NetworkUnboundResource
import io.parking.core.data.Resource
import io.parking.core.data.SchedulerPool
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.api.AuthorizationEventProvider
import io.parking.core.data.api.AuthorizationEventProvider.Event.AUTHORIZATION_COMPLETE
import io.parking.core.data.api.AuthorizationEventProvider.Event.AUTHORIZATION_PENDING
import io.parking.core.data.api.AuthorizationEventProvider.Event.UNAUTHORIZED
import io.parking.core.data.api.BasicErrorParser
import io.parking.core.data.auth.AuthException.Reason.CANNOT_RESET
import io.parking.core.data.auth.AuthException.Reason.UNKNOWN
import io.parking.core.data.auth.AuthService.ConfirmationBody
import io.parking.core.data.auth.AuthService.ConfirmationResponse
import io.parking.core.data.auth.AuthService.Method
import io.parking.core.data.auth.AuthService.Method.EMAIL
import io.parking.core.data.auth.AuthService.Method.PHONE
import io.parking.core.data.auth.AuthService.Method.VOICE
import io.parking.core.data.auth.AuthService.RequestBody
import io.parking.core.data.auth.AuthService.ResetPinBody
import io.parking.core.data.auth.AuthService.VerifyPinBody
import io.parking.core.data.db.ParkingDb
import io.parking.core.data.termsconditions.TermsAndConditionsRepository
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.user.UserService.CreateUserBody
import io.parking.core.data.usersettings.UserSettingsProvider

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single

import helpshift.HelpshiftSession

import session.SessionCleaner

import retrofit2.HttpException

class AuthClient(
    private val appSchedulerPool: SchedulerPool,
    private val authService: AuthService,
    private val tokenClient: TokenClient,
    private val parkingDb: ParkingDb,
    private val appExecutors: AppExecutors,
    private val authEventProvider: AuthorizationEventProvider,
    private val userRepository: UserRepository,
    private val userSettingsProvider: UserSettingsProvider,
    private val termsAndConditionsRepository: TermsAndConditionsRepository
) {

    /**
     * Login and logout both go through this one reference to the HelpshiftSession object.
     */
    private val helpshiftDelegate = HelpshiftSession

    /**
     * Request initial access token.
     */
    fun requestInitialToken(type: Method, value: String): LiveData<Resource<Void>> {
        return object : NetworkUnboundResource<Void>(appExecutors) {
            override fun createCall(): LiveData<ApiResponse<Void>> {
                // The pending event is pushed each time createCall runs, not when
                // requestInitialToken itself returns.
                authEventProvider.push(AUTHORIZATION_PENDING)
                return try {
                    // The code request is made inside switchMap, so it starts only after the
                    // initial-token LiveData emits.
                    tokenClient.requestInitial()
                        .subscribeOn(appSchedulerPool.io)
                        .toLiveData()
                        .switchMap {
                        // EMAIL fills the email field; PHONE and VOICE both fill phoneNumber.
                        // VOICE also sets retry to true, so VOICE with "x" sends phoneNumber "x"
                        // and retry true.
                        authService.request(
                            when (type) {
                                EMAIL -> RequestBody(email = value)
                                PHONE -> RequestBody(phoneNumber = value)
                                VOICE -> RequestBody(phoneNumber = value, retry = true)
                            }
                        )
                    }

                } catch (e: Exception) {
                    // The try only catches exceptions thrown while the chain is being built.
                    // Errors emitted later by the token call do not reach this branch.
                    AbsentLiveData.create()
                }
            }
        }.asLiveData()
    }

    /**
     * Request a code using a phone number or email.
     */
    fun requestCode(type: Method, value: String): LiveData<Resource<Void>> {
        return object : NetworkUnboundResource<Void>(appExecutors) {
            override fun createCall(): LiveData<ApiResponse<Void>> {
                authEventProvider.push(AUTHORIZATION_PENDING)
                // This builds the same body as requestInitialToken but skips the initial-token
                // step.
                return authService.request(
                    when (type) {
                        EMAIL -> RequestBody(email = value)
                        PHONE -> RequestBody(phoneNumber = value)
                        VOICE -> RequestBody(phoneNumber = value, retry = true)
                    }
                )
            }
        }.asLiveData()
    }

    /**
     * Confirm the code / information from [requestCode].
     */
    @MainThread
    fun confirm(
        type: Method,
        value: String,
        code: String
    ): LiveData<Resource<ConfirmationResponse>> {
        return object : NetworkUnboundResource<ConfirmationResponse>(appExecutors) {
            override fun createCall(): LiveData<ApiResponse<ConfirmationResponse>> {
                return authService.confirm(
                    when (type) {
                        // Any method other than EMAIL, meaning PHONE or VOICE, sends the value as
                        // phoneNumber.
                        EMAIL -> ConfirmationBody(email = value, confirmationToken = code)
                        else -> ConfirmationBody(phoneNumber = value, confirmationToken = code)
                    }
                )
            }
        }.asLiveData()
    }

    /**
     * Authenticate the user.
     */
    fun authenticate(
        type: Method,
        value: String,
        pin: String,
        confirmationToken: String?
    ): Completable {
        return authService.verify(
            if (type == EMAIL) {
                VerifyPinBody(email = value, confirmationToken = confirmationToken, pin = pin)
            } else {
                VerifyPinBody(phoneNumber = value, confirmationToken = confirmationToken, pin = pin)
            }
        )
            .onErrorResumeNext {
                when {
                    value.isNotEmpty() && confirmationToken != "" && pin.isEmpty() -> {
                        return@onErrorResumeNext Single.error(
                            Exception("pinNotAvailable")
                        )
                    }
                    // This branch matches on the error's message text and rethrows it as a plain
                    // Exception with the same text.
                    it.message == "Invalid PIN" -> {
                        return@onErrorResumeNext Single.error(
                            Exception("Invalid PIN")
                        )
                    }
                    // For an HTTP error that has a body, status 422 gets a fixed message. Any
                    // other status has its body parsed by BasicErrorParser into a
                    // WrongCredentialException. Errors matching no branch become
                    // UnknownErrorException.
                    it is HttpException && (it.response()?.errorBody() != null) -> {
                        return@onErrorResumeNext if (it.response()?.code() == 422) {
                            Single.error(
                                Exception("Failed to retrieve account information for parker")
                            )
                        } else {
                            Single.error(
                                WrongCredentialException(
                                    BasicErrorParser().getError(it.response()?.errorBody()?.string() ?: "")
                                )
                            )
                        }
                    }
                    else -> Single.error(UnknownErrorException())
                }
            }
            .flatMapCompletable {
                // Tokens are fetched with the credentials from the verify response. The user is
                // then saved, and the save callback logs the user into helpshift.
                tokenClient.requestTokens(
                    it.userId,
                    it.password
                )
                .andThen(
                    userRepository.save {
                        helpshiftLogin(it)
                    }
                )
                .doOnComplete {
                    // This runs only after both the token request and the user save have
                    // completed.
                    authEventProvider.push(AUTHORIZATION_COMPLETE)
                }
            }
            .subscribeOn(appSchedulerPool.io)
            .observeOn(appSchedulerPool.mainThread)
    }

    fun helpshiftLogin(user: User) = helpshiftDelegate.login(user)

    fun helpshiftLogout() = helpshiftDelegate.logout()

    /**
     * Registers a user.
     */
    fun createUser(
        type: Method,
        value: String,
        pin: String,
        confirmationToken: String?
    ): Completable {
        return authService.createUser(
            if (type == EMAIL) {
                CreateUserBody(email = value, confirmationToken = confirmationToken, pin = pin)
            } else {
                CreateUserBody(phoneNumber = value, confirmationToken = confirmationToken, pin = pin)
            }
        )
            .onErrorResumeNext {
                // Unlike authenticate, this error mapping has no input check, no PIN-message case
                // and no 422 case. Any HTTP error with a body goes through BasicErrorParser.
                return@onErrorResumeNext when {
                    it is HttpException && (it.response()?.errorBody() != null) -> Single.error(
                        WrongCredentialException(
                            BasicErrorParser().getError(
                                it.response()?.errorBody()?.string() ?: ""
                            )
                        )
                    )
                    else -> Single.error(UnknownErrorException())
                }
            }
            .flatMapCompletable { wrapper ->
                with(tokenClient.requestTokens(wrapper.userId, wrapper.password)) {
                    andThen(
                        userRepository.save { user ->
                            helpshiftLogin(user)
                            // Terms are marked as updated only when the saved user has an id.
                            user.id?.toLong()?.let {
                                userSettingsProvider.setTermsUpdated(it, true)
                            }
                            // Every terms document is marked as updated for the new account,
                            // whether or not the user has an id.
                            termsAndConditionsRepository.updateAllDocuments(true)
                        }
                    )
                }
                    .doOnComplete { authEventProvider.push(AUTHORIZATION_COMPLETE) }
            }
            .doOnComplete {  }
            .subscribeOn(appSchedulerPool.io)
            .observeOn(appSchedulerPool.mainThread)
    }

    /**
     * Handles local validation for any entry.
     */
    companion object LocalCredentialValidator {

        /**
         * Validate data length.
         */
        @Throws(InvalidInputException::class, MismatchedInputException::class)
        fun validate(input: String, confirmation: String? = null, length: Int) {
            // The mismatch check runs before the length check. Input "1234" with confirmation
            // "1243" and length 4 throws MismatchedInputException, while input "123" with no
            // confirmation and length 4 throws InvalidInputException(length = 4).
            confirmation?.let {
                if (input != confirmation) {
                    throw MismatchedInputException()
                }
            }
            if (input.length != length) {
                throw InvalidInputException(length = length)
            }
        }
    }

    /**
     * Checks if there is a session available.
     */
    fun isLoggedIn(): Flowable<Boolean> {
        // Any value loaded for "id_token" maps to true, and a load error maps to false.
        return with(tokenClient.load("id_token")) {
            toFlowable()
                .map { true }
                .onErrorReturn { false }
        }
    }

    /**
     * Logout user.
     */
    fun logout() {
        // Logout runs fire-and-forget on the io scheduler. blockingAwait makes token clearing
        // finish before the tables are cleared and UNAUTHORIZED is pushed.
        Completable.fromAction {
            tokenClient.clear().blockingAwait()
            parkingDb.clearAllTables()
            authEventProvider.push(UNAUTHORIZED)
            SessionCleaner.clear()
            // The sign-out result is ignored.
            BasePaymentController.instance()
                .account().signOut(
                object : ResultCallback<Unit> {
                    override fun onError(e: Exception) {
                    }

                    override fun onComplete(result: Unit) {
                    }
                }
            )
        }
            .subscribeOn(appSchedulerPool.io)
            .subscribe()
    }

    /**
     * Resets user's PIN.
     */
    fun resetPin(type: Method, value: String, pin: String, confirmationToken: String?): Completable {
        // The reset body carries only the pin and the token, with a null token sent as "". type
        // and value are used only by the authenticate call that follows.
        return authService.resetPin(
            ResetPinBody(pin, confirmationToken = confirmationToken ?: "")
        ).onErrorResumeNext {
            when (it) {
                is HttpException -> {
                    // A 409 maps to CANNOT_RESET and any other HTTP status maps to UNKNOWN,
                    // keeping the status and message. Non-HTTP errors become a bare Exception.
                    val reason = if (it.code() == 409) {
                        CANNOT_RESET
                    } else UNKNOWN

                    Completable.error(
                        AuthException(
                            status = it.code(),
                            reason = reason,
                            message = it.message()
                        )
                    )
                }
                else -> {
                    Completable.error(Exception())
                }
            }
        }.andThen(
            authenticate(type, value, pin, confirmationToken)
        ).subscribeOn(appSchedulerPool.io).observeOn(appSchedulerPool.mainThread)
    }
}

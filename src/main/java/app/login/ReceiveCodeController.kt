/*
 * Shows the receive-code screen for a phone number passed in its arguments. It binds the view
 * model's loading and error LiveData to the send button and the error display. On each throttled
 * button click it asks the view model to request a code. When that request reports success, it
 * logs an analytics event and hands the phone and ISO to the login navigator.
 */
package app.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.appbar.MaterialToolbar
import io.parking.core.data.reObserve
import io.parking.core.ui.widgets.LoadingButton
import analytics.AnalyticsTracker
import app.navigation.LoginNavigator
import app.payment2.BasePaymentController
import app.resources.ViewIds
import app.sessions.ui.addIfNotNull
import app.sessions.ui.throttledClicks
import com.passportparking.mobile.parkwhiteplains.R
import javax.inject.Inject

class ReceiveCodeController constructor(args: Bundle) : BasePaymentController(args) {

    @Inject
    lateinit var viewModel: ReceiveCodeViewModel
    override val screenName = "receive_code_screen"
    @Inject
    lateinit var onBoardingNavigationHandler: LoginNavigator

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_receive_code, container, false)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        setupToolbar(view.findViewById<MaterialToolbar>(ViewIds.toolbar))
        viewModel.loading.reObserve(this) {
            updateLoadingButton(view, it)
        }
        viewModel.error.reObserve(this) {
            handleError(it)
        }
        // Without a PHONE argument the send button is never wired up, so clicks do nothing.
        val phone = args.getString("PHONE")
        if (phone != null) {
            disposables.addIfNotNull(view.findViewById<LoadingButton>(ViewIds.sendCodeButton)
                    .button
                    ?.throttledClicks()
                    ?.subscribe {
                        // Every click starts a new request and a new observation of its result
                        // LiveData.
                        observeLogin(phone)
                    })
        }
    }

    override fun initPayments() {
        super.initPayments()
        AnalyticsTracker.register(this)
    }

    private fun navigateOnLoginSuccess(phone:String, success: Boolean?) {
        // Only an explicit true navigates; the false sent while loading and the null from an error
        // without details are both ignored.
        if (success == true) {
            analytics.trackEvent("login_type_phone")
            // A missing ISO argument is passed on as an empty string.
            onBoardingNavigationHandler.showPhoneLogin(router, phone, args.getString("ISO") ?: "")
        }
    }

    private fun updateLoadingButton(view:View, loading: Boolean?) {
        view.findViewById<LoadingButton>(ViewIds.sendCodeButton).isLoading = loading ?: false
    }

    private fun handleError(error: ReceiveCodeViewModel.ReceiveCodeError?) {
        // A null error, posted when the view model clears it, shows nothing.
        when (error) {
            ReceiveCodeViewModel.ReceiveCodeError.SERVER -> showServerError()
            else -> {}
        }
    }

    private fun observeLogin(phone: String) {
        viewModel.requestCode(phone).observe(this){
            navigateOnLoginSuccess(phone, it)
        }
    }

    companion object {
        /**
         * The keys written here are the ones read back in onViewCreated and
         * navigateOnLoginSuccess.
         */
        fun create(phone: String, iso: String): ReceiveCodeController = ReceiveCodeController(Bundle().apply {
            putString("PHONE", phone)
            putString("ISO", iso)
        })
    }
}

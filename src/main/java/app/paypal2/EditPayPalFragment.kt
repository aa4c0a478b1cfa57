/*
 * Shows the screen for removing the saved PayPal account. onViewCreated sets the toolbar title and
 * wires the delete button. A click asks the injected view model to delete and observes the data it
 * returns, and onDeleteStatusChanged moves the button through loading, success and error states.
 * On success it sets a flag in a view model shared through the hosting activity's
 * ViewModelProvider, then registers the router listener. initPayments must run before a deletion
 * succeeds, because it assigns that lateinit shared view model.
 */
package app.paypal2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.appbar.MaterialToolbar

import com.passportparking.mobile.parkwhiteplains.R

import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.ui.widgets.LoadingButton

import analytics.AnalyticsTracker
import app.payment.checkout.GPayFlagViewModel as CardListSharedViewModel
import app.payment2.BasePaymentController
import app.resources.ViewIds
import app.sessions.ui.hideKeyboard
import javax.inject.Inject

class EditPayPalFragment(args: Bundle) : BasePaymentController(args) {

    companion object {
        fun create() : EditPayPalFragment {
            val args = Bundle()

            return EditPayPalFragment(args)
        }
    }

    @Inject lateinit var viewModel : PayPalViewModel
    private lateinit var cardListSharedViewModel : CardListSharedViewModel
    override val screenName = "account_edit_paypal"

    override fun createView(inflater: LayoutInflater, container: ViewGroup) =
        inflater.inflate(R.layout.view_edit_paypal, container, false)

    override fun initPayments() {
        super.initPayments()
        AnalyticsTracker.trackVisibleScreen(this)
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        // The view model is scoped to the hosting activity, so its other fragments get the same
        // instance. A missing activity throws instead of leaving the field unset.
        cardListSharedViewModel =
            activity?.let { ViewModelProvider(it as FragmentActivity).get(CardListSharedViewModel::class.java) } ?: throw Exception(
                "Invalid Activity"
            )
    }

    /**
     * A null resource is ignored.
     */
    private fun onDeleteStatusChanged(resource: Resource<Unit>?) {
        resource?.let {
            when (resource.status) {
                Status.LOADING -> {
                    // Loading shows the button's spinner and hides the keyboard attached to the
                    // PayPal text field.
                    view?.findViewById<LoadingButton>(ViewIds.deletePaypalButton)?.isLoading = true
                    activity?.let { currentActivity ->
                        view?.findViewById<TextView>(ViewIds.paypalEditText)?.hideKeyboard(currentActivity)
                    }
                }
                Status.SUCCESS -> {
                    cardListSharedViewModel.flag.value = true
                    registerRouterListener()
                }
                Status.ERROR -> {
                    // On error the spinner is turned off so the button can be pressed again, and a
                    // message is shown.
                    view?.findViewById<LoadingButton>(ViewIds.deletePaypalButton)?.isLoading = false
                    showErrorMessage(R.string.delete_paypal_error)
                }
            }
        }
    }

    fun deletePayPal()  {
        analytics.logEvent("account_edit_paypal_delete")
        // This fragment is the lifecycle owner. Each call adds a new observer to whatever data the
        // repository returns.
        viewModel.deletePayPal().observe(
            this,
            Observer { deleteResource -> onDeleteStatusChanged(deleteResource) }
        )
    }

    private fun bindDeleteButton(view: View) {
        // The listener goes on the LoadingButton's inner button; if that is null, no listener is
        // set.
        view.findViewById<LoadingButton>(ViewIds.deletePaypalButton).button?.setOnClickListener(::onDeleteClicked)
    }

    private fun onDeleteClicked(view: View) {
        deletePayPal()
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        view.findViewById<TextView>(ViewIds.toolbarTitle).text = activity?.getString(R.string.edit_paypal)
        val toolbar = view.findViewById<MaterialToolbar>(ViewIds.toolbar)
        setupToolbar(toolbar)
        bindDeleteButton(view)
    }
}

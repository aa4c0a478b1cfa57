/*
 * Runs the validation-code dialog on the confirm-payment screen. showValidationCodeDialog inflates
 * and shows the dialog, then bindDialogViews tints it and hands its views to setUpDialogListeners.
 * A confirm click checks the code format and calls submitValidationCode, whose observed result
 * drives handleValidationResult through the loading, success and error states. The controller's
 * autoSelectWallet flag is shared state: cancelling sets it true, loading sets it false, and a
 * success is acted on only while it is false.
 */
package app.payment.confirm

import android.app.Activity
import android.content.res.ColorStateList
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import app.checkout.ConfirmPaymentController
import app.sessions.ui.addIfNotNull
import app.extensions.throttleClicks
import com.google.android.material.textfield.TextInputLayout
import com.passportparking.mobile.parkwhiteplains.R
import dialogs.AlertDialogBuilder
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.quote.Quote
import app.error.ErrorMessages
import messages.MessageBuilder
import app.currency.CurrencyFormatter

internal fun submitValidationCode(
    w: ConfirmPaymentController,
    code: String,
    alertDialog: AlertDialog,
    activity: Activity,
    textEntry: TextInputLayout,
    confirm: Button,
    progressIndicator: ProgressBar
) {
    // Each submit registers a new observer tied to the controller as lifecycle owner, so every
    // emission of this call reaches handleValidationResult.
    w.viewModel.addValidationCode(code).observe(w) { result ->
        handleValidationResult(w, alertDialog, progressIndicator, confirm, textEntry, activity, code, result)
    }
}

private fun handleValidationResult(
    w: ConfirmPaymentController,
    alertDialog: AlertDialog,
    progressIndicator: ProgressBar,
    confirm: Button,
    textEntry: TextInputLayout,
    activity: Activity,
    code: String,
    result: Resource<Quote>
) {
    when (result.status) {
        Status.SUCCESS -> {
            // Success is acted on only while autoSelectWallet is false, which the LOADING branch
            // sets; a null data payload is ignored and the dialog stays open.
            if (w.autoSelectWallet.not()) {
                result.data?.let {
                    // The returned quote's id and the entered code are stored in the view model
                    // before the dialog closes and a message naming the code is shown.
                    w.viewModel.setQuoteId(it.id)
                    w.viewModel.setValidationCode(code)
                    alertDialog.dismiss()
                    val message = ErrorMessages.create(
                        activity.resources.getString(R.string.code_is_valid, code)
                    )
                    MessageBuilder(activity).setMessage(message).show()
                }
            }
        }

        Status.LOADING -> {
            // While the request runs, an outside touch cannot dismiss the dialog and the spinner
            // takes the confirm button's place; onConfirmClicked turns outside-touch dismissal
            // back on.
            alertDialog.setCanceledOnTouchOutside(false)
            progressIndicator.visibility = View.VISIBLE
            confirm.visibility = View.INVISIBLE
            w.autoSelectWallet = false
        }

        Status.ERROR -> {
            progressIndicator.visibility = View.INVISIBLE
            confirm.visibility = View.VISIBLE
            // On failure the confirm button returns and the input shows the invalid-code message,
            // so the dialog stays open for another try.
            textEntry.error = activity.resources.getString(R.string.error_invalid_validation_code)
        }

        else -> {}
    }
}

internal fun showValidationCodeDialog(w: ConfirmPaymentController) {
    w.activity?.let { activity ->
        val b = AlertDialogBuilder(activity)
        // The controller's view is passed as parent only for layout parameters; attachToRoot is
        // false, so the view goes into the dialog instead.
        val alertView = activity.layoutInflater.inflate(
            R.layout.view_validation_code_entry,
            w.view as ViewGroup,
            false
        )

        b.setView(alertView)

        val alertDialog = b.create()
        alertDialog.show()

        w.analytics.trackEvent("create_session_validation")

        bindDialogViews(w, alertView, alertDialog, activity)
    }
}

internal fun bindDialogViews(w: ConfirmPaymentController, alertView: View, alertDialog: AlertDialog, activity: Activity) {
    val textEntry = alertView.findViewById<EditText>(R.id.validationCodeEditText)
    val textEntryTitle = alertView.findViewById<TextView>(R.id.validationCodeTitle)
    val textEntryUnderline = alertView.findViewById<View>(R.id.underline)
    val textLayout = alertView.findViewById<TextInputLayout>(R.id.validationTextInputLayout)
    val confirm = alertView.findViewById<Button>(R.id.buttonConfirm)
    val cancel = alertView.findViewById<Button>(R.id.buttonCancel)
    val clearTextButton = alertView.findViewById<ImageView>(R.id.clearButton)
    val progressIndicator = alertView.findViewById<ProgressBar>(R.id.progressBar)

    // Each looked-up view must exist in the inflated layout; the !! turns a missing id into a
    // NullPointerException.
    ImageViewCompat.setImageTintList(alertView.findViewById(R.id.titleImage)!!, ColorStateList.valueOf(w.themeColor))
    cancel!!.setTextColor(w.themeColor)
    confirm!!.setTextColor(w.themeColor)

    if (w.args.getBoolean("isCommercialZoneSelected")) {
        textEntryUnderline!!.setBackgroundColor(ContextCompat.getColor(activity, R.color.black))
        textEntryTitle!!.setTextColor(ContextCompat.getColor(activity, R.color.black))
    }

    setUpDialogListeners(
        w,
        textEntry!!,
        textLayout!!, clearTextButton!!, confirm, activity, alertDialog, cancel, progressIndicator!!
    )
}

internal fun setUpDialogListeners(
    w: ConfirmPaymentController,
    textEntry: EditText,
    textLayout: TextInputLayout,
    clearTextButton: ImageView,
    confirm: Button,
    activity: Activity,
    alert: AlertDialog,
    cancel: Button,
    progressIndicator: ProgressBar
) {
    textEntry.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) = Unit

        override fun onTextChanged(
            charSequence: CharSequence,
            start: Int,
            before: Int,
            count: Int
        ) {
            // A before value of 0 means characters were only inserted, so typing clears a shown
            // error while deletions leave it in place.
            if (before == 0)
                textLayout.error = ""
        }

        override fun afterTextChanged(editable: Editable?) = Unit
    })

    clearTextButton.setOnClickListener { clearTextEntry(textEntry, textLayout, it) }

    cancel.setOnClickListener { cancelValidation(w, alert, activity, it) }

    // Confirm clicks go through throttleClicks, and the subscription is held in the controller's
    // disposables.
    w.disposables.addIfNotNull(
        confirm.throttleClicks()
            .subscribe { r -> onConfirmClicked(alert, textEntry, w, activity, textLayout, confirm, progressIndicator, r) }
    )
}

private fun clearTextEntry(textEntry: EditText, textLayout: TextInputLayout, it: View) {
    textEntry.text.clear()
    textLayout.error = ""
}

private fun cancelValidation(w: ConfirmPaymentController, alert: AlertDialog, activity: Activity, it: View) {
    // Cancelling sets autoSelectWallet true, so a success that arrives later from a request still
    // in flight is ignored.
    w.autoSelectWallet = true
    alert.dismiss()
    val message = ErrorMessages.create(
        activity.resources.getString(R.string.no_code_validated)
    )
    MessageBuilder(activity).setMessage(message).show()
}

private fun onConfirmClicked(
    alert: AlertDialog,
    textEntry: EditText,
    w: ConfirmPaymentController,
    activity: Activity,
    textLayout: TextInputLayout,
    confirm: Button,
    progressIndicator: ProgressBar,
    r: Unit
) {
    alert.setCanceledOnTouchOutside(true)

    val code = textEntry.text.toString()
    // Only codes passing CurrencyFormatter.isValidCode are submitted; others get the invalid-code
    // error locally and the confirm button is restored.
    if (CurrencyFormatter.isValidCode(code)) {
        submitValidationCode(w, code, alert, activity, textLayout, confirm, progressIndicator)
    } else {
        showTextLayoutError(w, textLayout, activity.resources.getString(R.string.error_invalid_validation_code))
        progressIndicator.visibility = View.INVISIBLE
        confirm.visibility = View.VISIBLE
    }
}

internal fun showTextLayoutError(w: ConfirmPaymentController, textLayout: TextInputLayout, string: String?) {
    // Commercial zones switch the error text style before the message is set.
    if (w.args.getBoolean("isCommercialZoneSelected")) textLayout.setErrorTextAppearance(R.style.TextStyleSmall_TextInputCommercialError)
    textLayout.error = string
}

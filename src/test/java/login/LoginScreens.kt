package login

import android.view.View
import android.widget.EditText
import app.AppDriver
import app.login.GetStartedPhoneController
import app.resources.ViewIds
import io.parking.core.ui.activities.SplashActivity
import io.parking.core.ui.activities.onboarding.OnBoardingActivity
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.PhoneNumberEditText

/** The sign-in screens from the launcher: phone number, code and PIN entry. */
object LoginScreens {
    fun start() = AppDriver.follow(AppDriver.launch(SplashActivity::class.java)) as OnBoardingActivity

    /** Taps the hidden input of a code or PIN screen (as a person does before typing) and types [text]. */
    fun type(screen: View, id: Int, text: String, tap: Boolean = true) = screen.findViewById<EditText>(id).run {
        if (tap) onFocusChangeListener.onFocusChange(this, true)
        setText(text)
    }

    /** Submits the phone number +1 555-0100 and returns the code screen's view. */
    fun phoneToCode(onboarding: OnBoardingActivity): View {
        AppDriver.awaitTop<GetStartedPhoneController>(onboarding.router).view!!.apply {
            findViewById<PhoneNumberEditText>(ViewIds.phoneNumberEditText).setText("5550100")
            findViewById<LoadingButton>(ViewIds.continueButton).button!!.performClick()
        }
        return AppDriver.awaitTop<EnterCodeFragment>(onboarding.router).view!!
    }
}

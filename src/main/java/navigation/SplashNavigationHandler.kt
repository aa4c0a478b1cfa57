/*
 * Starts the next screen after the splash, passing the auto-login results to onboarding as intent
 * extras, or opens the app's store page.
 */
package navigation

import android.app.Activity
import android.content.Intent
import android.net.Uri
import io.parking.core.data.auth.AuthService
import io.parking.core.ui.activities.onboarding.OnBoardingActivity

/** Leaves the splash: on to onboarding with what the auto-login found, or to the store to upgrade. */
class SplashNavigationHandler {

    fun navigateToNext(
        activity: Activity?,
        hasFacebookToken: Boolean,
        attemptPinLogin: Boolean,
        loginId: String? = null,
        authMethod: AuthService.Method? = null,
        temporaryPassword: String? = null
    ) {
        // A null activity makes both methods do nothing.
        activity ?: return
        // authMethod travels as the enum's name string, or null when no method is known; the other
        // extras are passed as given.
        activity.startActivity(Intent(activity, OnBoardingActivity::class.java)
            .putExtra("fbAvailable", hasFacebookToken)
            .putExtra("skipToPin", attemptPinLogin)
            .putExtra("authMethod", authMethod?.name)
            .putExtra("loginId", loginId)
            .putExtra("token", temporaryPassword))
        // Finishing removes the splash from the back stack, so back from onboarding does not
        // return to it.
        activity.finish()
    }

    fun navigateToUpdate(activity: Activity?) {
        activity ?: return
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName)))
    }
}

/*
 * Builds a screen controller that inflates the review layout and, once payments are initialised,
 * logs a screen view and passes the user id from its argument bundle to the injected
 * ReviewViewModel. newInstance writes that id under the same key that initPayments reads back.
 */
package app.review

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import analytics.AnalyticsTracker
import app.payment2.BasePaymentController
import com.passportparking.mobile.parkwhiteplains.R
import javax.inject.Inject
import app.navigation.MainNavigationEventHandler

class AppReviewFragment(bundle: Bundle) : BasePaymentController(bundle) {
    companion object {
        private const val KEY_USER_ID = "userid"

        fun newInstance(userId: Long): AppReviewFragment {
            val bundle = Bundle().apply {
                putLong(KEY_USER_ID, userId)
            }
            return AppReviewFragment(bundle)
        }
    }

    @Inject
    lateinit var viewModel: ReviewViewModel
    @Inject
    lateinit var navigator: MainNavigationEventHandler
    override val screenName: String = "app_review"

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_app_review, container, false)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
    }

    override fun initPayments() {
        super.initPayments()
        AnalyticsTracker.logScreenView(this)
        // The key is checked first because getLong returns 0 for a missing key; without the check
        // a bundle lacking the id would still set 0 on the view model.
        if (args.containsKey(KEY_USER_ID)) {
            viewModel.setUserId(args.getLong(KEY_USER_ID))
        }
    }
}

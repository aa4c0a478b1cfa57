/*
 * Builds a toolbar controller that shows the review layout and, when its activity is created,
 * passes the user id from its arguments to the injected ReviewViewModel. newInstance stores that
 * id in the arguments bundle that onActivityCreated reads back.
 */
package app.review

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.payment2.BaseToolbarController
import com.passportparking.mobile.parkwhiteplains.R
import javax.inject.Inject
import app.navigation.MainNavigationEventHandler

class ReviewDialogFragment : BaseToolbarController() {
    companion object {
        private const val KEY_USER_ID = "KEY_USER_ID"

        fun newInstance(userId: Long): ReviewDialogFragment {
            val bundle = Bundle().apply {
                putLong(KEY_USER_ID, userId)
            }
            return ReviewDialogFragment().apply {
                arguments = bundle
            }
        }
    }

    @Inject lateinit var viewModel: ReviewViewModel
    @Inject lateinit var navigator: MainNavigationEventHandler
    override val screenName = "app_review"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.view_app_review, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Nothing is forwarded when arguments is null. A bundle without the key still forwards
        // getLong's default of 0, because unlike AppReviewFragment there is no containsKey check.
        arguments?.let {
            viewModel.setUserId(it.getLong(KEY_USER_ID))
        }
    }
}

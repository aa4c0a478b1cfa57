/*
 * Lists one wallet's transaction history. newInstance packs the wallet id and currency into
 * arguments, and onViewCreated sets up the toolbar and the list, then observes the view model's
 * LiveData for that wallet. Each Resource update goes through handleResource, which switches the
 * status view between loading, error, empty and loaded states and hands non-empty data to
 * TransactionAdapter. The fragment also reads an activity-scoped SharedEditWalletViewModel, so
 * that a payment item already selected there is flagged for preselection.
 */
package app.wallet.history

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import analytics.AnalyticsTracker
import app.payment2.BasePaymentController
import app.resources.ViewIds
import app.wallet2.SharedEditWalletViewModel
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import io.parking.core.data.wallet.Wallet
import io.parking.core.ui.widgets.EmptyViewRecyclerView
import io.parking.core.ui.widgets.StatusViews
import javax.inject.Inject

class WalletTransactionsFragment(args: Bundle) : BasePaymentController(args) {
    private lateinit var transactionAdapter: TransactionAdapter
    private lateinit var sharedEditWalletViewModel: SharedEditWalletViewModel

    @Inject
    lateinit var viewModel: WalletTransactionsViewModel
    /**
     * A single observer instance, kept for the fragment's lifetime and passed to reObserve.
     */
    private val transactionsObserver: Observer<Resource<List<Wallet.Transaction>>> =
        Observer { resource ->
            handleResource(resource)
        }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        val toolbar: MaterialToolbar =
            view.findViewById<AppBarLayout>(ViewIds.appBar).findViewById(ViewIds.toolbar)

        toolbar.apply {
            setupToolbar(this)
            title = activity?.getString(R.string.wallet_history)
        }

        // The adapter must exist before observation starts, because handleResource uses the
        // lateinit transactionAdapter and would throw if data arrived first.
        setupRecyclerView(view)

        // A missing wallet id argument reads as 0.
        viewModel.getTransactions(args.getLong(WALLET_ID_KEY))
            .reObserve(this, transactionsObserver)

        // Scoped to the activity, so the same instance is shared with other users of that
        // activity; with no activity attached this throws.
        sharedEditWalletViewModel = activity?.run {
            ViewModelProvider(this as FragmentActivity).get(SharedEditWalletViewModel::class.java)
        } ?: throw Exception("Invalid Activity")

        if (sharedEditWalletViewModel.getSelectedPaymentItem() != null)
            sharedEditWalletViewModel.setPreselectPending(true)
    }

    private fun setupRecyclerView(view: View) {
        // Falls back to "USD" when no currency argument was supplied.
        transactionAdapter = TransactionAdapter(activity as Context, args.getString(WALLET_CURRENCY_KEY, "USD"))
        view.findViewById<EmptyViewRecyclerView>(ViewIds.transactionList).apply {
            layoutManager = LinearLayoutManager(context)
            emptyView = view.findViewById<StatusViews>(ViewIds.statusViews)
            adapter = transactionAdapter
        }
    }

    private fun handleResource(resource: Resource<List<Wallet.Transaction>>?) {
        when (resource?.status) {
            Status.LOADING -> view?.findViewById<StatusViews>(R.id.status)?.setState(StatusViews.State.LOADING)
            Status.ERROR -> {
                view?.findViewById<StatusViews>(R.id.status)?.setState(StatusViews.State.ERROR)
                view?.findViewById<StatusViews>(R.id.status)?.showError(resources?.getString(R.string.wallets), null)
            }
            Status.SUCCESS -> {
                // A null data list falls to the else branch, where the state becomes SUCCESS_LOAD
                // but the adapter is not updated. An empty list shows the empty state and also
                // leaves the adapter untouched.
                when (resource.data?.isEmpty()) {
                    true -> view?.findViewById<StatusViews>(R.id.status)?.setState(StatusViews.State.EMPTY)
                    else -> {
                        view?.findViewById<StatusViews>(R.id.status)?.setState(StatusViews.State.SUCCESS_LOAD)
                        resource.data?.let { transactionAdapter.setTransactions(it) }
                    }
                }
            }
            else -> {}
        }
    }

    override val screenName = "wallet_transactions"

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_wallet_transactions, container, false)
    }

    public override fun initPayments() {
        // Base payment setup runs before the screen is reported to analytics.
        super.initPayments()

        AnalyticsTracker.instance
            .track(this)
    }

    companion object Factory {
        private const val WALLET_ID_KEY = "wallet_id"
        private const val WALLET_CURRENCY_KEY = "wallet_currency"

        /**
         * The keys written here are the same ones read back in onViewCreated and
         * setupRecyclerView.
         */
        fun newInstance(
            walletId: Long,
            walletCurrency: String
        ): WalletTransactionsFragment {
            val arguments =
                Bundle().apply {
                    putLong(WALLET_ID_KEY, walletId)
                    putString(WALLET_CURRENCY_KEY, walletCurrency)
                }

            return WalletTransactionsFragment(arguments)
        }
    }
}

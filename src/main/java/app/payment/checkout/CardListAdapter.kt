/*
 * Builds a sectioned RecyclerView list of payment methods, in this order: Google Pay, wallets,
 * cards, PayPal. Each non-empty section sits under its own title row, and the row that matches the
 * selection given at construction is checked. Setting any of the four public properties rebuilds
 * the whole list and submits it through BaseListAdapter with an equality-based diff. A row's view
 * type is its ItemType ordinal: onCreateViewHolder picks a layout and holder from it, and
 * onBindViewHolder casts the item's data back to that type's class. Tapping a row and tapping its
 * action button push the same DisplayItem into clickEvents(), so subscribers get the same item
 * either way.
 */
package app.payment.checkout

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.checkout.PaymentMethodAdapter
import app.checkout.PaymentMethodAdapter.DisplayItem
import app.payment.PaymentMethod
import app.payment.CardPaymentItem
import app.payment.EmptyPaymentItem
import app.payment.PayPalPaymentItem
import app.payment.WalletPaymentItem
import app.payment2.BaseListAdapter
import app.resources.ViewIds
import app.currency.CurrencyFormatter
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.isExpired
import io.parking.core.data.wallet.Wallet
import io.parking.core.ui.widgets.AlphaButton

/**
 * The selection is a constructor val that every rebuild reads. Moving the check marks to another
 * method needs a new adapter.
 */
class CardListAdapter(private val context: Context, private val selection: PaymentMethod?) :
    BaseListAdapter<DisplayItem, RecyclerView.ViewHolder>(DIFF_CALLBACK) {


    /**
     * Each of these setters rebuilds and submits at once. Setting cards, wallets, paypalId and
     * showGooglePay one after another therefore submits four lists, each built from the values set
     * so far.
     */
    var cards: List<Card> = java.util.ArrayList()
        set(value) {
            field = value
            rebuildItems()
        }

    var wallets: List<Wallet> = java.util.ArrayList()
        set(value) {
            field = value
            rebuildItems()
        }

    /**
     * Any non-null value adds a PayPal section. The id itself becomes the row's data and is later
     * cast back to Long.
     */
    var paypalId: Long? = null
        set(value) {
            field = value
            rebuildItems()
        }

    var showGooglePay = false
        set(value) {
            field = value
            rebuildItems()
        }


    /**
     * Example: showGooglePay true, one wallet, two cards and a null paypalId give seven items:
     * title, GOOGLEPAY, title, WALLET, title, CARD, CARD. Empty wallet or card lists add no title
     * at all.
     */
    private fun rebuildItems() {
        val displayItems: MutableList<DisplayItem> = ArrayList()

        if (showGooglePay) {
            displayItems.add(
                DisplayItem(
                    DisplayItem.ItemType.TITLE,
                    context.resources.getString(R.string.google_pay)
                )
            )
            // A null selection checks nothing here or below, because `is` is false for null.
            val isSelected: Boolean = selection is EmptyPaymentItem

            // The empty-string data matches what GooglePayViewHolder emits on a click.
            displayItems.add(DisplayItem(DisplayItem.ItemType.GOOGLEPAY, "", checked = isSelected))
        }

        if (wallets.isNotEmpty()) {
            displayItems.add(
                DisplayItem(
                    DisplayItem.ItemType.TITLE,
                    context.resources.getString(R.string.my_wallets)
                )
            )

            for (wallet in wallets) {
                // Matching is by id rather than by instance, so a reloaded Wallet with the same id
                // stays checked.
                val isSelected: Boolean =
                    selection is WalletPaymentItem && selection.wallet.id == wallet.id

                displayItems.add(DisplayItem(DisplayItem.ItemType.WALLET, wallet, checked = isSelected))
            }
        }


        if (cards.isNotEmpty()) {
            displayItems.add(
                DisplayItem(
                    DisplayItem.ItemType.TITLE,
                    context.resources.getString(R.string.my_credit_cards)
                )
            )

            for (card in cards) {
                val isSelected: Boolean =
                    selection is CardPaymentItem && selection.card.id == card.id

                displayItems.add(DisplayItem(DisplayItem.ItemType.CARD, card, checked = isSelected))
            }
        }

        // The title text is the literal "PayPal", not a string resource.
        if (paypalId != null) {
            // Any PayPalPaymentItem checks this row; the id is not compared.
            val isSelected = selection is PayPalPaymentItem
            displayItems.add(DisplayItem(DisplayItem.ItemType.TITLE, "PayPal"))

            displayItems.add(DisplayItem(DisplayItem.ItemType.PAYPAL, paypalId, checked = isSelected))
        }
        submitList(displayItems)
    }

    override fun getItemViewType(position: Int): Int {
        // The same ordinal mapping is used when creating and when binding, so the two always agree
        // on a holder's class.
        return getItem(position).type.ordinal
    }

    /**
     * Each branch casts both the holder and item.data. This only holds because rebuildItems always
     * pairs each type with its matching data class: String for TITLE, Wallet, Card, Long for
     * PAYPAL. Any other pairing throws ClassCastException.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item: DisplayItem = getItem(position)
        val viewType: Int = getItemViewType(position)

        if (viewType == DisplayItem.ItemType.TITLE.ordinal) {
            val headerViewHolder: PaymentMethodAdapter.HeaderViewHolder = holder as PaymentMethodAdapter.HeaderViewHolder
            headerViewHolder.bindTitle(item.data as String)
        } else if (viewType == DisplayItem.ItemType.WALLET.ordinal) {
            val wallet: Wallet = item.data as Wallet
            val walletViewHolder: WalletViewHolder = holder as WalletViewHolder
            walletViewHolder.bind(wallet, context, item.checked)
        } else if (viewType == DisplayItem.ItemType.CARD.ordinal) {
            val card: Card = item.data as Card
            val cardViewHolder: CardViewHolder = holder as CardViewHolder
            cardViewHolder.bind(card, context, item.checked)
        } else if (viewType == DisplayItem.ItemType.PAYPAL.ordinal) {
            val accountId: Long = item.data as Long
            val paypalViewHolder: PayPalViewHolder = holder as PayPalViewHolder
            paypalViewHolder.bind(accountId, item.checked)
        } else if (viewType == DisplayItem.ItemType.GOOGLEPAY.ordinal) {
            val googlePayViewHolder: GooglePayViewHolder = holder as GooglePayViewHolder
            googlePayViewHolder.bind(item.checked)
        }
    }

    /**
     * Each branch inflates its own row layout without attaching it to the parent. The final else
     * covers WALLET and any type not listed above.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView: View

        return if (viewType == DisplayItem.ItemType.TITLE.ordinal) {
            itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.view_list_header, parent, false)

            PaymentMethodAdapter.HeaderViewHolder(itemView)
        } else if (viewType == DisplayItem.ItemType.CARD.ordinal) {
            itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.view_payment_list_row, parent, false)

            CardViewHolder(itemView);
        } else if (viewType == DisplayItem.ItemType.PAYPAL.ordinal) {
            itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.view_paypal_list_row, parent, false)

            PayPalViewHolder(itemView);
        } else if (viewType == DisplayItem.ItemType.GOOGLEPAY.ordinal) {
            itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.view_google_list_row, parent, false)

            GooglePayViewHolder(itemView);
        } else {
            itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.view_wallet_list_row, parent, false)

            WalletViewHolder(itemView);
        }
    }

    /**
     * The wallet field is set only by bind, and the click handlers read it. A click before the
     * first bind would throw UninitializedPropertyAccessException.
     */
    inner class WalletViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private lateinit var wallet: Wallet

        init {
            // The listeners are attached once, when the holder is created, and read the holder's
            // current wallet. They stay correct after the holder is recycled and bound to another
            // wallet.
            itemView.setOnClickListener { view: View? ->
                onItemClick(
                    this@CardListAdapter,
                    this,
                    view
                )
            }
            // The wallet row layout must contain a view with this id. Otherwise the lookup yields
            // null and this call fails.
            itemView.findViewById<AlphaButton>(ViewIds.walletActionButton).setOnClickListener { view: View? ->
                onButtonClick(
                    this@CardListAdapter,
                    this,
                    view
                )
            }
        }

        /**
         * Emits the bound wallet as a WALLET item without passing the checked flag. Subscribers
         * get the payment method, not its selection state.
         */
        private fun onItemClick(
            adapter: CardListAdapter,
            holder: WalletViewHolder,
            view: View?
        ) {
            adapter.clickEvents().onNext(
                DisplayItem(
                    DisplayItem.ItemType.WALLET,
                    holder.wallet
                )
            )
        }

        /**
         * Emits exactly the same item as a tap on the row.
         */
        private fun onButtonClick(
            adapter: CardListAdapter,
            holder: WalletViewHolder,
            view: View?
        ) {
            adapter.clickEvents().onNext(
                DisplayItem(
                    DisplayItem.ItemType.WALLET,
                    holder.wallet
                )
            )
        }

        /**
         * Shows the error state only when there is no PayPal, no third party, and the card is
         * missing or expired. In every other case, this method shows the balance and hides the
         * error text and the action button.
         */
        private fun bindFundingState(
            card: Card?,
            hasPaypal: Boolean,
            hasThirdParty: Boolean
        ) {
            if (!hasPaypal && !hasThirdParty && (card == null || card.isExpired())) {
                itemView.findViewById<TextView>(ViewIds.walletBalanceText).visibility = View.GONE
                itemView.findViewById<AlphaButton>(ViewIds.walletActionButton).visibility = View.VISIBLE
                itemView.findViewById<TextView>(ViewIds.fundingSourceErrorText).visibility =
                    View.VISIBLE

                // Within this branch, a non-null card must be expired. The message tells an
                // expired card apart from a missing one: a null card gets no_funding_source.
                val message: String = if (card != null && card.isExpired()) {
                    itemView.resources
                        .getString(R.string.funding_source_expired)
                } else {
                    itemView.resources
                        .getString(R.string.no_funding_source)
                }
                itemView.findViewById<TextView>(ViewIds.fundingSourceErrorText)
                    .text = message
            } else {
                itemView.findViewById<TextView>(ViewIds.walletBalanceText).visibility = View.VISIBLE
                itemView.findViewById<AlphaButton>(ViewIds.walletActionButton).visibility = View.GONE
                itemView.findViewById<TextView>(ViewIds.fundingSourceErrorText).visibility =
                    View.GONE
            }
        }

        /**
         * The wallet is stored first so that clicks after recycling emit this wallet. Every view
         * that differs by wallet is set on each call, since a reused holder keeps its previous
         * values.
         */
        fun bind(
            wallet: Wallet,
            context: Context,
            isSelected: Boolean
        ) {
            this.wallet = wallet
            itemView.findViewById<TextView>(ViewIds.walletNameText)
                .text = wallet.offer.name
            // The balance is formatted in the offer's currency by CurrencyFormatter and inserted
            // into the wallet_balance string.
            itemView.findViewById<TextView>(ViewIds.walletBalanceText)
                .text = context.resources
                .getString(
                    R.string.wallet_balance,
                    CurrencyFormatter.formatCurrency(
                        wallet.balance,
                        wallet.offer.currency,
                        context
                    )
                )
            // PayPal and third-party funding are judged only by being non-null. Their contents are
            // not inspected.
            bindFundingState(
                wallet.card,
                wallet.paypal_id != null,
                wallet.thirdParty != null
            )
            // INVISIBLE rather than GONE keeps the check mark's space in the layout, so the row
            // content doesn't shift when selection changes.
            itemView.findViewById<ImageView>(ViewIds.walletCheckMarkImage)
                .visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * Works the same way as WalletViewHolder but uses the shared rowActionButton id, which the
     * card row layout must contain.
     */
    inner class CardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private lateinit var card: Card

        init {
            itemView.setOnClickListener { view: View? ->
                onItemClick(
                    this@CardListAdapter,
                    this,
                    view
                )
            }
            itemView.findViewById<AlphaButton>(ViewIds.rowActionButton).setOnClickListener { view: View? ->
                onButtonClick(
                    this@CardListAdapter,
                    this,
                    view
                )
            }
        }

        private fun onItemClick(
            adapter: CardListAdapter,
            holder: CardViewHolder,
            view: View?
        ) {
            // Emits the bound card as a CARD item; subscribers get the Card itself.
            adapter.clickEvents().onNext(
                DisplayItem(
                    DisplayItem.ItemType.CARD,
                    holder.card
                )
            )
        }

        private fun onButtonClick(
            adapter: CardListAdapter,
            holder: CardViewHolder,
            view: View?
        ) {
            adapter.clickEvents().onNext(
                DisplayItem(
                    DisplayItem.ItemType.CARD,
                    holder.card
                )
            )
        }

        /**
         * fullLabel and icon both go through typeOf. A card whose type string names no CardType
         * constant makes valueOf throw IllegalArgumentException during binding.
         */
        fun bind(item: Card, context: Context, isSelected: Boolean) {
            card = item

            itemView.findViewById<TextView>(ViewIds.cardNameText)
                .text = fullLabel(card, context)
            itemView.findViewById<ImageView>(ViewIds.cardIconImage)
                .setImageDrawable(icon(item, context))

            // Both branches set the visibility so that a recycled holder does not keep the expired
            // label of a previous card.
            if (item.isExpired()) {
                itemView.findViewById<TextView>(ViewIds.expiredText).visibility = View.VISIBLE
            } else {
                itemView.findViewById<TextView>(ViewIds.expiredText).visibility = View.GONE
            }
            itemView.findViewById<ImageView>(ViewIds.checkMarkImage).visibility =
                if (isSelected) View.VISIBLE else View.INVISIBLE
        }
    }

    inner class PayPalViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Starts at 0, so a click before bind emits 0 rather than throwing.
         */
        private var accountId: Long = 0

        init {
            itemView.setOnClickListener { view: View? ->
                onItemClick(
                    this@CardListAdapter,
                    this,
                    view
                )
            }
            itemView.findViewById<AlphaButton>(ViewIds.rowActionButton).setOnClickListener { view: View? ->
                onButtonClick(
                    this@CardListAdapter,
                    this,
                    view
                )
            }
        }

        private fun onItemClick(
            adapter: CardListAdapter,
            holder: PayPalViewHolder,
            view: View?
        ) {
            // Emits the bound PayPal id as a PAYPAL item.
            adapter.clickEvents().onNext(
                DisplayItem(
                    DisplayItem.ItemType.PAYPAL,
                    holder.accountId
                )
            )
        }

        private fun onButtonClick(
            adapter: CardListAdapter,
            holder: PayPalViewHolder,
            view: View?
        ) {
            adapter.clickEvents().onNext(
                DisplayItem(
                    DisplayItem.ItemType.PAYPAL,
                    holder.accountId
                )
            )
        }

        /**
         * Only the id and the check mark change per bind; the row's text comes from its layout.
         */
        fun bind(account: Long, isSelected: Boolean) {
            this.accountId = account
            itemView.findViewById<ImageView>(ViewIds.checkMarkImage).visibility =
                if (isSelected) View.VISIBLE else View.INVISIBLE
        }
    }


    /**
     * Holds no data. Its clicks emit GOOGLEPAY with "" as data, the same data rebuildItems gives
     * the Google Pay row.
     */
    inner class GooglePayViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            itemView.setOnClickListener { view: View? ->
                onItemClick(
                    this@CardListAdapter,
                    view
                )
            }
            itemView.findViewById<AlphaButton>(ViewIds.rowActionButton).setOnClickListener { view: View? ->
                onButtonClick(
                    this@CardListAdapter,
                    view
                )
            }
        }

        private fun onItemClick(
            adapter: CardListAdapter,
            view: View?
        ) {
            adapter.clickEvents().onNext(
                DisplayItem(
                    DisplayItem.ItemType.GOOGLEPAY,
                    ""
                )
            )
        }

        private fun onButtonClick(
            adapter: CardListAdapter,
            view: View?
        ) {
            adapter.clickEvents().onNext(
                DisplayItem(
                    DisplayItem.ItemType.GOOGLEPAY,
                    ""
                )
            )
        }

        fun bind(isSelected: Boolean) {
            itemView.findViewById<ImageView>(ViewIds.checkMarkImage).visibility =
                if (isSelected) View.VISIBLE else View.INVISIBLE
        }
    }

    companion object {

        /**
         * Both checks use equals, so any item not equal to an old one counts as a removal plus an
         * insertion, not an update in place. For example, a change in a row's checked flag or data
         * replaces that row.
         */
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<DisplayItem>() {
            override fun areItemsTheSame(old: DisplayItem, new: DisplayItem): Boolean {
                return old == new
            }

            override fun areContentsTheSame(old: DisplayItem, new: DisplayItem): Boolean {
                return old == new
            }
        }
    }
}

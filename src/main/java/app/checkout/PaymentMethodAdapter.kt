/*
 * Builds a sectioned RecyclerView list of payment choices for checkout: wallets, accepted cards,
 * PayPal, Google Pay, then cards whose type is not accepted, each section led by a title row.
 * Setters store the filters and source lists, and three of them (cards, wallets, PayPal toggle)
 * call rebuildItems, which turns the current state into DisplayItem rows and hands them to
 * submitList for diffing. The view type of each row is its ItemType ordinal, which
 * onCreateViewHolder and onBindViewHolder both switch on to pick and fill a holder. Holders
 * register click listeners once and report taps to the adapter listener as fresh DisplayItem
 * values carrying the bound card or wallet.
 */
package app.checkout

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.adapter.dimGrayscale
import app.adapter.restoreColor
import app.payment2.BaseListAdapter
import app.payment.PaymentMethod
import app.payment.checkout.CardType
import app.payment.CardPaymentItem
import app.payment.EmptyPaymentItem
import app.payment.PayPalPaymentItem
import app.payment.WalletPaymentItem
import app.resources.ViewIds
import app.currency.CurrencyFormatter
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.isExpired
import io.parking.core.data.quote.WalletFlagsOrder
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.zone.Zone
import io.parking.core.ui.widgets.AlphaButton
import java.util.ArrayList
import java.util.Locale

/**
 * The selected method is fixed at construction and only decides which row gets a checkmark:
 * wallets and cards match by id, PayPal by being a PayPalPaymentItem, and Google Pay by being an
 * EmptyPaymentItem.
 */
class PaymentMethodAdapter(val context: Context, private val selected: PaymentMethod?) :
    BaseListAdapter<PaymentMethodAdapter.DisplayItem, RecyclerView.ViewHolder>(DIFF_CALLBACK) {

    private var zone: Zone? = null
    /**
     * Per-wallet status booleans indexed by WalletFlagsOrder ordinals; WalletViewHolder.bind reads
     * them at bind time instead of having them copied into the rows.
     */
    private var flags: List<Boolean>? = null
    /**
     * Lowercase payment type names checkout accepts; card types are lowercased with the default
     * locale before lookup, so a card of type "Visa" matches an entry "visa". While null, no card
     * counts as allowed or unallowed, so cards appear in neither section, and the PayPal and
     * Google Pay rows are left out.
     */
    private var allowedTypes: List<String>? = null
    /**
     * Ids of wallets to show; null or no matching id leaves out the whole wallet section, title
     * included.
     */
    private var walletIds: List<Long>? = null
    private var payPalEnabled: Boolean = false
    private var cards: List<Card> = emptyList()
    private var wallets: List<Wallet> = ArrayList()

    /**
     * Rebuilds every row from current state in a fixed section order and replaces the adapter
     * list; a section with nothing to show adds no title either. For example, two allowed cards
     * plus Google Pay allowed give five rows: card title, two cards, Google Pay title, Google Pay
     * row.
     */
    private fun rebuildItems() {
        val items = ArrayList<DisplayItem>()

        if (getSelectedWallets().isNotEmpty()) {
            items.add(DisplayItem(
                DisplayItem.ItemType.TITLE,
                context.resources.getString(R.string.my_wallets)
            ))

            for (wallet in getSelectedWallets()) {
                val checked = selected is WalletPaymentItem && selected.wallet.id == wallet.id
                items.add(DisplayItem(DisplayItem.ItemType.WALLET, wallet, null, checked))
            }
        }

        if(getAllowedCards().isNotEmpty()) {
            items.add(DisplayItem(
                DisplayItem.ItemType.TITLE, 
                context.resources.getString(R.string.my_credit_cards)))
            for (card in getAllowedCards()) {
                val checked = selected is CardPaymentItem && selected.card.id == card.id
                items.add(DisplayItem(DisplayItem.ItemType.CARD, card, null, checked))
            }
        }

        // PayPal needs both an allowed "paypal" type and the separate enabled toggle; its title is
        // literal text rather than a string resource.
        if(isPayPalAllowed() && payPalEnabled) {
            val checked = selected is PayPalPaymentItem
            items.add(DisplayItem(DisplayItem.ItemType.TITLE, "PayPal"))
            items.add(DisplayItem(DisplayItem.ItemType.PAYPAL, null, null, checked))
        }

        if(isGooglePayAllowed()) {
            val checked = selected is EmptyPaymentItem
            items.add(DisplayItem(
                DisplayItem.ItemType.TITLE,
                context.resources.getString(R.string.google_pay)))
            items.add(DisplayItem(DisplayItem.ItemType.GOOGLEPAY, null, null, checked))
        }

        // Rejected cards come last and are always unchecked, even when the selected card is one of
        // them, and they later bind as disabled rows.
        if (getUnallowedCards().isNotEmpty()) {
            items.add(DisplayItem(
                DisplayItem.ItemType.TITLE,
                context.resources.getString(R.string.not_accepted)))
            for (card in getUnallowedCards()) {
                items.add(DisplayItem(DisplayItem.ItemType.CARD, card, null, false))
            }
        }
        submitList(items)
    }

    /**
     * Keeps cards whose lowercased type is in allowedTypes, in input order; gives an empty list
     * when allowedTypes is null.
     */
    fun getAllowedCards(): List<Card> {
        val allowed = ArrayList<Card>()
        for (card in cards) {
            if (allowedTypes?.contains(card.type.lowercase(Locale.getDefault())) == true) {
                allowed.add(card)
            }
        }
        return allowed
    }

    /**
     * Keeps wallets in their given order whose id is in walletIds; empty when walletIds is null.
     */
    fun getSelectedWallets(): List<Wallet> {
        val selectedWallets = ArrayList<Wallet>()
        for (wallet in wallets) {
            if (walletIds?.contains(wallet.id) == true) {
                selectedWallets.add(wallet)
            }
        }
        return selectedWallets
    }

    fun getUnallowedCards(): List<Card> {
        val unallowed = ArrayList<Card>()
        for (card in cards) {
            // Despite its name, cardAccepted is true when the type is missing from allowedTypes;
            // the elvis makes a null allowedTypes yield false, so no card is rejected then.
            val cardAccepted: Boolean = allowedTypes?.contains(card.type.lowercase(Locale.getDefault()))?.not() ?: false
            if(cardAccepted) {
                unallowed.add(card)
            }
        }
        return unallowed
    }

    fun isGooglePayAllowed(): Boolean {
        // Matches the lowercased enum name, so allowedTypes must contain "googlepay" for the row
        // to appear.
        val cardAccepted: Boolean = allowedTypes?.contains(
            PaymentOption.PaymentMethodTypes.GOOGLEPAY.name.lowercase(Locale.getDefault())
        ) ?: false
        return cardAccepted
    }

    fun isPayPalAllowed(): Boolean {
        val cardAccepted: Boolean = allowedTypes?.contains(
            "paypal") ?: false
        return cardAccepted
    }
    
    fun getFlags(): List<Boolean>? {
        return flags
    }

    fun setCards(value: List<Card>) {
        cards = value
        rebuildItems()
    }

    fun setWallets(value: List<Wallet>) {
        wallets = value
        rebuildItems()
    }

    /**
     * Only stores the value; the list reflects it on the next setCards, setWallets or
     * setPayPalEnabled call, so set it before those.
     */
    fun setAllowedTypes(allowedTypes: List<String>?) {
        this.allowedTypes = allowedTypes
    }

    fun setPayPalEnabled(enabled: Boolean) {
        payPalEnabled = enabled
        rebuildItems()
    }

    /**
     * Only stores the ids, like setAllowedTypes, so it must precede a rebuilding setter to affect
     * the wallet section.
     */
    fun setWalletIds(walletIds: List<Long>?) {
        this.walletIds = walletIds
    }

    /**
     * Neither rebuilds nor notifies; wallet rows pick up new flags only when they are bound again.
     */
    fun setFlags(value: List<Boolean>?) {
        this.flags = value
    }

    /**
     * Stores the zone and rebinds all rows without rebuilding the item list.
     */
    fun setZone(zone: Zone?) {
        this.zone = zone
        notifyDataSetChanged()
    }

    /**
     * Using the ordinal ties view-type numbers to the enum declaration order; create and bind both
     * read it, so they stay consistent if ItemType is reordered.
     */
    override fun getItemViewType(position: Int): Int {
        return getItem(position).type.ordinal
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val displayItem = getItem(position)
        when (getItemViewType(position)) {
            // A card is enabled unless it is in the unallowed list, recomputed on each bind; with
            // allowedTypes ["visa"], a "visa" card binds enabled and an "amex" card binds dimmed
            // and not clickable.
            DisplayItem.ItemType.CARD.ordinal -> {
                val card = displayItem.data as Card
                (holder as CardViewHolder).bind(
                    card,
                    context,
                    !getUnallowedCards().contains(card),
                    displayItem.checked
                )
            }

            DisplayItem.ItemType.PAYPAL.ordinal -> {
                (holder as PayPalViewHolder).bindChecked(displayItem.checked)
            }

            DisplayItem.ItemType.GOOGLEPAY.ordinal -> {
                (holder as GooglePayViewHolder).bindChecked(displayItem.checked)
            }

            DisplayItem.ItemType.TITLE.ordinal -> {
                val header = holder as HeaderViewHolder
                header.bindTitle(displayItem.data as String)
            }

            DisplayItem.ItemType.WALLET.ordinal -> {
                val wallet = displayItem.data as Wallet
                (holder as WalletViewHolder).bind(
                    wallet,
                    context,
                    displayItem.checked
                )
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            DisplayItem.ItemType.TITLE.ordinal -> {
                HeaderViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_list_header, parent, false))
            }

            DisplayItem.ItemType.CARD.ordinal -> {
                CardViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_payment_list_row, parent, false))
            }

            DisplayItem.ItemType.PAYPAL.ordinal -> {
                PayPalViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_paypal_list_row, parent, false))
            }

            DisplayItem.ItemType.GOOGLEPAY.ordinal -> {
                GooglePayViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_google_list_row, parent, false))
            }

            else -> {
                // Any view type not matched above, which here is WALLET, gets a wallet row.
                WalletViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_wallet_list_row, parent, false))
            }
        }
    }

    /**
     * One list row: its kind, the payload (title string, Card, Wallet, or null for PayPal and
     * Google Pay), an optional error and whether it shows a checkmark. Holders also build these as
     * click events for the listener.
     */
    class DisplayItem(
        val type: ItemType,
        val data: Any?,
        val error: Any? = null,
        val checked: Boolean = false) {

        enum class ItemType { WALLET, TITLE, CARD, PAYPAL, GOOGLEPAY}

        /**
         * Compares all four fields, so the diff callback treats a row whose checked flag or error
         * changed as a different item.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is DisplayItem) return false

            if (type != other.type) return false
            if (data != other.data) return false
            if (error != other.error) return false
            if (checked != other.checked) return false

            return true
        }

        /**
         * Mixes the same four fields that equals compares, so equal items get equal hashes.
         */
        override fun hashCode(): Int {
            var result = type.hashCode()
            result = 31 * result + (data?.hashCode() ?: 0)
            result = 31 * result + (error?.hashCode() ?: 0)
            result = 31 * result + (if (checked) 1 else 0)
            return result
        }

        override fun toString(): String {
            return "DisplayItem(type=$type, data=$data, error=$error, checked=$checked)"
        }
    }

    /**
     * Reasons a wallet row shows a message in place of its balance; showError maps each to one
     * string.
     */
    enum class WalletError {
        UNSELECTED_FUNDING_SOURCE, UNSELECTED_RELOAD_AMOUNT, EXPIRED_FUNDING_SOURCE
    }

    /**
     * Row and action button both send the same PAYPAL item with no data, so the listener receives
     * identical events for either tap.
     */
    inner class PayPalViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            itemView.setOnClickListener {  view -> onRowClick(this, view) }

            itemView.findViewById<AlphaButton>(ViewIds.actionButton).setOnClickListener {  view -> onActionClick(this, view) }
        }

        private fun onRowClick(holder: PayPalViewHolder, view: View) {
            getListener().onAction(DisplayItem(DisplayItem.ItemType.PAYPAL, null))
        }

        private fun onActionClick(holder: PayPalViewHolder, view: View) {
            getListener().onAction(DisplayItem(DisplayItem.ItemType.PAYPAL, null))
        }

        /**
         * INVISIBLE rather than GONE keeps the row's layout the same whether the checkmark shows
         * or not.
         */
        fun bindChecked(checked: Boolean) {
            val checkmark = itemView.findViewById<ImageView>(ViewIds.checkMarkImage)
            checkmark.visibility = if (checked) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * Like the PayPal holder, both taps report a GOOGLEPAY item without data; bindChecked also
     * sets the row label from the Google Pay string resource.
     */
    inner class GooglePayViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {

            itemView.setOnClickListener {  view -> onRowClick(this, view) }

            itemView.findViewById<AlphaButton>(ViewIds.actionButton).setOnClickListener {  view -> onActionClick(this, view) }
        }

        private fun onRowClick(holder: GooglePayViewHolder, view: View) {
            getListener().onAction(DisplayItem(DisplayItem.ItemType.GOOGLEPAY, null))
        }

        private fun onActionClick(holder: GooglePayViewHolder, view: View) {
            getListener().onAction(DisplayItem(DisplayItem.ItemType.GOOGLEPAY, null))
        }

        fun bindChecked(checked: Boolean) {

            // Safe calls here let bindChecked skip a name or checkmark view the layout does not
            // contain.
            val cardName = itemView.findViewById<TextView>(ViewIds.cardName)
            cardName?.text = context.resources.getString(
                R.string.google_pay
            )

            val checkmark = itemView.findViewById<ImageView>(ViewIds.checkMarkImage)
            checkmark?.visibility = if (checked) View.VISIBLE else View.INVISIBLE
        }
    }

    inner class CardViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Set by bind; the click handlers registered in init read it, so a tap before the first
         * bind would throw UninitializedPropertyAccessException.
         */
        private lateinit var card: Card

        init {
            itemView.setOnClickListener {  view -> onRowClick(this, view) }

            itemView.findViewById<AlphaButton>(ViewIds.actionButton).setOnClickListener { view -> onActionClick(this, view) }
        }

        private fun onRowClick(holder: CardViewHolder, view: View) {
            getListener().onAction(DisplayItem(DisplayItem.ItemType.CARD, holder.card))
        }

        private fun onActionClick(holder: CardViewHolder, view: View) {
            getListener().onAction(DisplayItem(DisplayItem.ItemType.CARD, holder.card))
        }

        fun bind(item: Card, context: Context, isEnabled: Boolean, checked: Boolean) {
            // valueOf throws IllegalArgumentException when the uppercased type names no CardType
            // constant.
            val cardType = CardType.valueOf(item.type.uppercase(Locale.ROOT))

            // A card without its own name falls back to its type's display name; the label then
            // reads that name, a dash, and the tail.
            val cardName = item.name ?: context.getString(cardType.displayName)
            val cardDescription = "${cardName} - ${item.tail}"

            itemView.findViewById<TextView>(ViewIds.cardName).text = cardDescription
            itemView.findViewById<ImageView>(ViewIds.cardImage).setImageDrawable(ContextCompat.getDrawable(context, cardType.icon))
            card = item

            // Each branch sets every affected view's state because holders are recycled and may
            // still carry a previous card's colors, clickability or visibility.
            if(isEnabled) {
                itemView.findViewById<ImageView>(ViewIds.cardImage).restoreColor()
                itemView.findViewById<TextView>(ViewIds.cardName).setTextColor(
                    ContextCompat.getColor(context, R.color.textColor))
                itemView.isClickable = true

                // Only enabled cards can show the expired label and action button; disabled rows
                // always hide both.
                if(item.isExpired()) {
                    itemView.findViewById<TextView>(ViewIds.expiredText).visibility = View.VISIBLE
                    itemView.findViewById<AlphaButton>(ViewIds.actionButton).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<TextView>(ViewIds.expiredText).visibility = View.GONE
                    itemView.findViewById<AlphaButton>(ViewIds.actionButton).visibility = View.GONE
                }
            } else {
                itemView.isClickable = false
                itemView.findViewById<ImageView>(ViewIds.cardImage).dimGrayscale(0.5f)
                itemView.findViewById<TextView>(ViewIds.cardName).setTextColor(
                    ContextCompat.getColor(context, R.color.onPrimaryVariant))
                itemView.findViewById<TextView>(ViewIds.expiredText).visibility = View.GONE
                itemView.findViewById<AlphaButton>(ViewIds.actionButton).visibility = View.GONE
            }

            val checkmark = itemView.findViewById<ImageView>(ViewIds.checkMarkImage)
            checkmark.visibility = if (checked) View.VISIBLE else View.INVISIBLE
        }
    }

    inner class WalletViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Set by bind and read by the click handlers registered in init, like the card holder's
         * field.
         */
        private lateinit var wallet: Wallet
        /**
         * Cleared at the start of each bind and set by showError, so it always reflects the wallet
         * currently bound.
         */
        private var error: WalletError? = null

        init {
            itemView.setOnClickListener { view -> onRowClick(this, view) }

            itemView.findViewById<AlphaButton>(ViewIds.walletActionButton).setOnClickListener { view -> onActionClick(this, view) }
        }

        /**
         * Sends the bound wallet with the error recorded during bind attached when there is one,
         * so the listener receives the reason with the tap.
         */
        private fun onRowClick(holder: WalletViewHolder, view: View) {
            holder.error?.let {
                getListener().onAction(DisplayItem(DisplayItem.ItemType.WALLET, holder.wallet, holder.error))
            } ?: getListener().onAction(
                DisplayItem(DisplayItem.ItemType.WALLET, holder.wallet))
        }

        private fun onActionClick(holder: WalletViewHolder, view: View) {
            holder.error?.let {
                getListener().onAction(DisplayItem(DisplayItem.ItemType.WALLET, holder.wallet, holder.error))
            } ?: getListener().onAction(
                DisplayItem(DisplayItem.ItemType.WALLET, holder.wallet))
        }

        /**
         * Swaps the balance for the error text and shows the action button; a second call
         * overwrites both the stored error and the message.
         */
        private fun showError(error: WalletError) {
            this.error = error

            itemView.findViewById<TextView>(ViewIds.walletBalance).visibility = View.GONE
            itemView.findViewById<AlphaButton>(ViewIds.walletActionButton).visibility = View.VISIBLE
            itemView.findViewById<TextView>(ViewIds.walletErrorText).visibility = View.VISIBLE

            val message = when(error) {
                WalletError.EXPIRED_FUNDING_SOURCE -> itemView.resources.getString(
                    R.string.funding_source_expired)
                WalletError.UNSELECTED_FUNDING_SOURCE -> itemView.resources.getString(
                    R.string.no_funding_source)
                WalletError.UNSELECTED_RELOAD_AMOUNT -> itemView.resources.getString(
                    R.string.select_reload_amount)
            }

            itemView.findViewById<TextView>(ViewIds.walletErrorText).text = message
        }

        /**
         * Resets visibility and error first, then checks in order: expired funding card, then
         * flags. A later check overwrites an earlier one, so an expired card whose flags say
         * recharge is required without auto-recharge ends with UNSELECTED_RELOAD_AMOUNT.
         */
        fun bind(wallet: Wallet, context: Context, checked: Boolean) {
            this.wallet = wallet
            this.error = null

            itemView.findViewById<TextView>(ViewIds.walletBalance).visibility = View.VISIBLE
            itemView.findViewById<AlphaButton>(ViewIds.walletActionButton).visibility = View.INVISIBLE
            itemView.findViewById<TextView>(ViewIds.walletErrorText).visibility = View.INVISIBLE

            itemView.findViewById<TextView>(ViewIds.walletName).text = wallet.offer.name

            itemView.findViewById<TextView>(ViewIds.walletBalance).text = context.resources.getString(R.string.wallet_balance, CurrencyFormatter.format(wallet.balance, wallet.offer.currency, context))

            wallet.card?.let {
                if(it.isExpired()) {
                    showError(WalletError.EXPIRED_FUNDING_SOURCE)
                }
            }

            // Flags are indexed by the ordinal of WalletFlagsOrder
            getFlags()?.let {
                // getOrNull makes a short or missing flag count as unknown: the reload error needs
                // RECHARGE_REQUIRED exactly true and the funding error needs HAS_FUNDING_SOURCE
                // exactly false. Example: recharge true and auto-recharge false gives
                // UNSELECTED_RELOAD_AMOUNT; recharge false, funding false and no card gives
                // UNSELECTED_FUNDING_SOURCE.
                if(it.getOrNull(WalletFlagsOrder.RECHARGE_REQUIRED.ordinal) == true &&
                    it.getOrNull(WalletFlagsOrder.AUTO_RECHARGE_ENABLED.ordinal) != true) {
                    showError(WalletError.UNSELECTED_RELOAD_AMOUNT)
                } else if (it.getOrNull(WalletFlagsOrder.HAS_FUNDING_SOURCE.ordinal) == false &&
                        wallet.card == null) {
                    showError(WalletError.UNSELECTED_FUNDING_SOURCE)
                }
            }

            // Wallet rows use their own checkmark id, separate from the one the card and PayPal
            // rows use.
            val checkmark = itemView.findViewById<ImageView>(ViewIds.walletCheckMarkImage)
            checkmark.visibility = if (checked) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * Nested, not inner: it reads no adapter state and sends no clicks.
     */
    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindTitle(headerTitle: String?) {
            itemView.findViewById<TextView>(ViewIds.headerTitle).text = headerTitle
        }
    }

    companion object {

        /**
         * Both checks use full equality, so rows have no identity apart from their contents: a
         * changed checked flag or payload reaches DiffUtil as one item removed and another
         * inserted, not as an in-place change.
         */
        private val DIFF_CALLBACK: DiffUtil.ItemCallback<DisplayItem> = object : DiffUtil.ItemCallback<DisplayItem>() {
            override fun areItemsTheSame(oldItem: DisplayItem, newItem: DisplayItem): Boolean {
                return oldItem == newItem
            }

            override fun areContentsTheSame(oldItem: DisplayItem, newItem: DisplayItem): Boolean {
                return oldItem == newItem
            }
        }
    }
}

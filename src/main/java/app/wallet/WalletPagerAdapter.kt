/*
 * Binds a list of wallet items to ViewPager pages, inflating one card view per item and filling in
 * its balance, payment method and wallet name. Callers change the data or display options through
 * the three setters. Each setter stores its value, marks the adapter for refresh and notifies the
 * pager, which then rebuilds every page through instantiateItem using the current flags. Taps on a
 * card or on its manage wallet area become CarouselEvent values, emitted on the shared events
 * listener that callers get from getEvents.
 */
package app.wallet

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.PagerAdapter

import app.payment.PaymentMethod
import app.resources.ViewIds

import com.passportparking.mobile.parkwhiteplains.R

import compat.DrawableResources

import app.subjects.ActionListener

import io.parking.core.ui.widgets.payment.PaymentSelector

import app.format.formatCurrency

class WalletPagerAdapter(private val context: Context): PagerAdapter() {
    /**
     * Shared by the click handlers of every page, so one subscriber receives taps from all cards.
     */
    private val events: ActionListener<CarouselEvent> = ActionListener.create()

    private var items: List<WalletItem> = emptyList()

    // Set after a data or layout change so that the pager recreates its pages
    private var needsRefresh = false
    /**
     * Chooses which card layout instantiateItem inflates; it is read only when a page is built.
     */
    private var chicagoLayout = false
    /**
     * Hides only the default card image; titles starting with greenp ignore this flag.
     */
    private var cardHidden = false

    /**
     * Removes the view added in instantiateItem, since that view also serves as the page key.
     */
    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        container.removeView(view as View)
    }

    override fun getCount(): Int {
        return items.size
    }

    /**
     * Without the flag, super returns POSITION_UNCHANGED, and the pager would keep its old pages
     * after notifyDataSetChanged.
     */
    override fun getItemPosition(obj: Any): Int {
        // The flag stays set after a change, so POSITION_NONE is returned for every page the pager
        // holds.
        if (needsRefresh) {
            return POSITION_NONE
        }
        return super.getItemPosition(obj)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val data = items[position]

        val view = if(chicagoLayout) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            inflater.inflate(R.layout.view_wallet_pager_item_chicago, container, false)
        } else {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            inflater.inflate(R.layout.view_wallet_pager_item, container, false)
        }

        val gradient = DrawableResources.getDrawable(context, R.drawable.ic_bottom_gradient)
        view.findViewById<AppCompatImageView>(ViewIds.bottomGradient).background = gradient

        // The prefix match ignores case, so a title such as "GreenP Card" gets the logo and stays
        // visible even when cardHidden is set.
        if (data.title.startsWith("greenp", true)) {
            view.findViewById<ImageView>(ViewIds.cardBackground).visibility = View.VISIBLE
            view.findViewById<ImageView>(ViewIds.cardBackground).setImageResource(R.drawable.ic_greenplogo)
        } else {
            view.findViewById<ImageView>(ViewIds.cardBackground).setImageResource(R.drawable.ic_history_card)
            view.findViewById<ImageView>(ViewIds.cardBackground).visibility = if (cardHidden) View.GONE else View.VISIBLE
        }

        // The whole card container emits CARD_TAP with the item captured when this page was built.
        view.findViewById<ConstraintLayout>(ViewIds.cardContainer).setOnClickListener { emitEvents(this, data, it) }

        val name = context.getString(R.string.wallet_name, context.getString(R.string.app_name))

        // With no selected method, the icon and description keep whatever the layout defines.
        data.selectedMethod?.let { paymentMethod ->
            val iconView = view.findViewById<ImageView>(ViewIds.paymentMethodIcon)
            iconView.setImageDrawable(paymentMethod.getIcon(context))

            val descriptionView = view.findViewById<TextView>(ViewIds.paymentMethodDescription)
            val description = paymentMethod.getDescription(PaymentSelector.NameStyle.SHORT, context)
            descriptionView.text = description
        }

        view.findViewById<ConstraintLayout>(ViewIds.manageWalletContainer).apply {
            setOnClickListener {
                this@WalletPagerAdapter.events.emit(CarouselEvent(data, CarouselEvent.CarouselEventType.MANAGE_WALLET))
            }
            visibility = if (data.showManageWallet) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        view.findViewById<TextView>(ViewIds.walletName).text = name
        view.findViewById<TextView>(ViewIds.balanceLabel).text = view.resources.getText(R.string.balance)
        // A null balance is shown as zero, formatted by formatCurrency with the item's currency.
        view.findViewById<TextView>(ViewIds.balanceAmount).text =
            (data.balance ?: 0f).formatCurrency(data.currency, context)

        // The pager expects instantiateItem to attach the page to the container before returning
        // it.
        container.addView(view)

        return view
    }

    /**
     * An identity check is enough because instantiateItem returns the page view itself as its key.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj as View
    }

    fun getEvents(): ActionListener<CarouselEvent> {
        return events
    }

    /**
     * The field is updated before notifyDataSetChanged so that the rebuilt pages read the new
     * list; the other two setters follow the same order.
     */
    fun setItems(value: List<WalletItem>) {
        items = value
        needsRefresh = true
        notifyDataSetChanged()
    }

    fun setChicagoLayout(value: Boolean) {
        chicagoLayout = value
        needsRefresh = true
        notifyDataSetChanged()
    }

    fun setCardHidden(value: Boolean) {
        cardHidden = value
        needsRefresh = true
        notifyDataSetChanged()
    }

    /**
     * Only title, currency, balance, selectedMethod and showManageWallet affect the card this
     * adapter draws.
     */
    data class WalletItem(
        val offerId: Long, val type: String, val currency: String,
        val balance: Float?, val cost: Float, val title: String,
        val color: Int?, val selectedMethod: PaymentMethod?,
        val showManageWallet: Boolean = false
    )

    /**
     * Carries the item whose card was tapped and which area of the card was tapped.
     */
    data class CarouselEvent(val data: WalletItem, val type: CarouselEventType) {
        enum class CarouselEventType {
            CARD_TAP, MANAGE_WALLET
        }
    }

    companion object {
        // A card tap emits a card tap event
        private fun emitEvents(adapter: WalletPagerAdapter, item: WalletItem, view: View) {
            // Manage wallet events come from the manage wallet container's own click handler.
            adapter.events.emit(CarouselEvent(item, CarouselEvent.CarouselEventType.CARD_TAP))
        }
    }
}

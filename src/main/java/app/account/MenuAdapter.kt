package app.account

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.payment2.BaseListAdapter2
import app.resources.ViewIds
import com.passportparking.mobile.parkwhiteplains.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MenuAdapter(
    private val locale: Locale,
    private val context: Context,
    showResources: Boolean?
) : BaseListAdapter2<Any>() {

    companion object MenuCompanion

    private val headerCount = 1

    var menuItems = arrayListOf(
        MenuItem(context.getString(R.string.profile),            MenuEvent(MenuType.ACCOUNT)),
        MenuItem(context.getString(R.string.parking_history),    MenuEvent(MenuType.PARKING_HISTORY)),
        MenuItem(context.getString(R.string.payment),            MenuEvent(MenuType.PAYMENT)),
        MenuItem(context.getString(R.string.vehicles),           MenuEvent(MenuType.VEHICLES)),
        MenuItem(context.getString(R.string.support),            MenuEvent(MenuType.SUPPORT)),
        MenuItem(context.getString(R.string.settings),           MenuEvent(MenuType.SETTINGS))
    )

    val resourcesItem =
        MenuItem(context.getString(R.string.resources), MenuEvent(MenuType.RESOURCES))

    init {
        // Only an explicit true adds the resources row; null, meaning the setting is not known
        // yet, and false both leave it out.
        if (showResources == true) {
            menuItems.add(resourcesItem)
        }
    }

    private var accountTitle: String? = null

    private fun formatToday(): String {
        // Full weekday, full month name and day of month without a leading zero, in the given
        // locale.
        val format = SimpleDateFormat("EEEE, MMMM d", locale)
        return format.format(Date())
    }

    /**
     * Row 0 is the header, so adapter position 1 maps to menuItems[0].
     */
    private fun getMenuItem(position: Int) = menuItems[position - headerCount]

    override fun getItemCount(): Int {
        // One extra row for the header; with the six default items this returns 7.
        return menuItems.size + headerCount
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            0 -> {
                holder as HeaderViewHolder

                holder.bind(
                    formatToday(),
                    accountTitle ?: context.getString(R.string.my_account)
                )
            }
            1 -> {
                holder as MenuItemViewHolder
                holder.bind(getMenuItem(position))
            }
        }
    }

    // Called when RecyclerView needs a new row view
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> {
                // Load header layout from XML (view_account_header.xml)
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_account_header, parent, false)
                HeaderViewHolder(view)
            }
            else -> {
                // Load menu item layout (R.layout.view_menu_item)
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_menu_item, parent, false)
                MenuItemViewHolder(view)
            }
        }
    }

    /**
     * These view types must match the cases in onCreateViewHolder and onBindViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        // 0 = header, 1 = menu item

        return if (position == 0) {
            0  // Position 0 = header row (first row is always header)
        } else {
            1  // Position 1+ = menu item rows (all other rows are menu items)
        }
    }

    // Header row: current date and account title
    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // itemView = the root View of your view_account_header.xml layout

        fun bind(date: String, agencyName: String?) {
            itemView.findViewById<TextView>(ViewIds.headerDate).text = date
            itemView.findViewById<TextView>(ViewIds.headerTitle).text = agencyName
        }
    }

    // Menu row: title and the event sent on click
    inner class MenuItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // itemView = the root View of your view_menu_item.xml layout

        private var event: MenuEvent? = null

        /**
         * The listener is attached once per holder and reads event at click time, so a recycled
         * holder sends the event of the item it is currently bound to.
         */
        init {
            // Attach OnClickListener onto the itemView
            itemView.setOnClickListener {
                // When clicked, pass the bound event to the adapter's listener
                event?.let { evt -> eventSubject().onAction(evt) }
            }
        }

        fun bind(
            item: MenuItem
        ) {
            itemView.findViewById<TextView>(ViewIds.menuItemTitle).text = item.title
            // The title doubles as the content description read by screen readers.
            itemView.findViewById<TextView>(ViewIds.menuItemTitle).contentDescription = item.title
            this.event = item.event

        }
    }

    /**
     * Data classes, so two events with the same type and data compare equal.
     */
    data class MenuEvent(val type: MenuType, val data: Any? = null)
    data class MenuItem(val title: String, val event: MenuEvent)
    enum class MenuType {
        ACCOUNT,
        PARKING_HISTORY,
        PAYMENT,
        VEHICLES,
        SUPPORT,
        SETTINGS,
        RESOURCES
    }
}

/*
 * Turns a list of sessions into a flat row list for a RecyclerView, adding a month-and-year header
 * row before the first session and wherever the month or year changes. Assigning sessions runs
 * rebuildItems, which refills items and redraws every row. getItemViewType, onCreateViewHolder and
 * onBindViewHolder all read that same items list. Session rows are drawn by bindSessionItem, which
 * also gets the adapter's eventSubject, so row events reach anyone subscribed to the adapter.
 */
package app.history

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.payment2.BaseListAdapter2
import app.resources.ViewIds
import app.sessions.ui.bindSessionItem
import app.flags.FlagUtils
import app.locale.LocaleUtils
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.session.Session
import org.threeten.bp.format.TextStyle

/**
 * Displays a list of expired sessions, grouped under month and year headers.
 */
class HistoryAdapter(
    private val context: Context,
    val isShowLocation: Boolean,
    val locationPhrase: String
) : app.payment2.BaseListAdapter2<HistoryAdapter.Event>() {

    /**
     * Only assigning a new list runs the setter and rebuilds the rows. Order is kept as given, and
     * each session is compared only with the one before it, so sessions must be grouped by month
     * for each month to get one header.
     */
    var sessions: List<Session> = emptyList()
        set(value) {
            field = value
            rebuildItems()
        }

    private var items = mutableListOf<ListItem>()

    enum class EventType {
        ROW_TAP
    }

    /**
     * Example: sessions from months A, A, B give header A, item, item, header B, item. A later
     * session back in month A would get a second A header.
     */
    private fun rebuildItems() {
        items.clear()
        var lastItem: ListItem? = null
        sessions.forEach { session ->
            val item = ListItem(ListItem.TYPE_ITEM, null, session)
            when {
                // lastItem is only ever set to session rows, so this branch runs whenever a
                // previous session exists and its month or year differs. Comparing the year keeps
                // the same month in different years apart.
                lastItem?.type == ListItem.TYPE_ITEM && (lastItem!!.data.startTime.month != session.startTime.month
                        || lastItem!!.data.startTime.year != session.startTime.year) -> items.add(
                    ListItem(
                        ListItem.TYPE_HEADER,
                        formatMonthYear(session),
                        session
                    )
                )
                lastItem == null -> items.add(
                    ListItem(
                        ListItem.TYPE_HEADER,
                        formatMonthYear(session),
                        session
                    )
                )
                else -> // Do nothing
                    {
                    }
            }
            items.add(item)
            lastItem = item
        }
        notifyDataSetChanged()
    }

    /** True at the end of the list or when the next row is not a header. */
    private fun isNotFollowedByHeader(position: Int): Boolean {
        // Checking position + 1 against itemCount first means the last row counts as not followed
        // by a header, and the next row is only read when it exists.
        return position + 1 >= itemCount || items[position + 1].type != ListItem.TYPE_HEADER
    }

    /**
     * Produces the full month name in the locale from LocaleUtils, a space, then the numeric year.
     * The first session of the group supplies the date.
     */
    private fun formatMonthYear(session: Session): String {
        return "${
            session.startTime.month.getDisplayName(
                TextStyle.FULL,
                LocaleUtils.getLocale(context)
            )
        } ${session.startTime.year}"
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int): Int = items[position].type

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return if (viewType == ListItem.TYPE_HEADER) {
            HeaderViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.view_list_header, parent, false
                )
            )
        } else {
            SessionViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.view_history_list_item, parent, false
                )
            )
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        val item = items[position]
        // The casts below rely on getItemViewType having returned this same type for the position.
        if (item.type == ListItem.TYPE_HEADER) {
            holder as HeaderViewHolder
            holder.bind(item.headerText)
        } else {
            val notFollowedByHeader = isNotFollowedByHeader(position)
            holder as SessionViewHolder
            val language = FlagUtils.getLanguage(context)
            val country = FlagUtils.getCountry(context)
            holder.bind(
                items[position].data, language,
                country, notFollowedByHeader
            )
        }
    }

    /**
     * headerText is null for session rows. data is never null, because a header row carries the
     * session that opened its group.
     */
    private class ListItem constructor(val type: Int, val headerText: String?, val data: Session) {
        companion object {
            const val TYPE_HEADER = 0
            const val TYPE_ITEM = 1
        }
    }

    inner class HeaderViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        fun bind(header: String?) {
            val headerView: TextView = itemView.findViewById(ViewIds.headerTitle)
            headerView.text = header
        }
    }

    inner class SessionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(
            data: Session,
            language: String,
            country: String,
            notFollowedByHeader: Boolean
        ) {
            bindSessionItem(
                itemView, data, language, country,
                locationPhrase, notFollowedByHeader, eventSubject, isShowLocation
            )
        }
    }

    /**
     * HistoryFragment casts data to Long, so a ROW_TAP event must carry a Long.
     */
    data class Event(val type: EventType, val data: Any? = null)
}

/*
 * Binds each SessionItem as a row that holds an optional header and a horizontal nested
 * RecyclerView of sessions. That nested list gets a new layout manager and SessionListAdapter on
 * every bind. All nested lists share one RecycledViewPool owned by this adapter, so inner view
 * holders can be reused across rows. Rows in mode 2 or 3 show the header and do not fill the
 * parent's height; other modes hide the header, fill the height and get last-item spacing.
 * DiffUtil matches items by equality and compares contents only by mode and session count.
 */
package app.session

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.decoration.LastItemSpacingDecoration
import app.payment2.BaseListAdapter
import app.resources.ViewIds
import app.sessions.ui.setMatchParentHeight
import com.passportparking.mobile.parkwhiteplains.R

class ActiveSessionAdapter :
    BaseListAdapter<BasePaymentController.SessionItem, ActiveSessionAdapter.SessionViewHolder>(diffCallback) {

    /**
     * One pool per adapter instance, shared by every nested list this adapter binds.
     */
    private val recycledViewPool = RecyclerView.RecycledViewPool()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SessionViewHolder {
        val view = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.active_session_child_item, parent, false)
        return SessionViewHolder(view)
    }

    override fun onBindViewHolder(holder: SessionViewHolder, position: Int) {
        val sessionItem = getItem(position)
        // Falls back to zero spacing when the view has no resources.
        val itemDecoration = LastItemSpacingDecoration(
            holder.sessionList.resources?.getDimension(R.dimen.history_list_item_space)?.toInt() ?: 0
        )

        // A recycled holder may still carry spacing from an earlier bind, and without this loop
        // decorations would pile up. Iterating downward keeps indices not yet visited valid after
        // a removal, and other decoration types are left in place.
        for (i in holder.sessionList.itemDecorationCount - 1 downTo 0) {
            if (holder.sessionList.getItemDecorationAt(i) is LastItemSpacingDecoration) {
                holder.sessionList.removeItemDecorationAt(i)
            }
        }

        if (sessionItem.mode == 2 || sessionItem.mode == 3) {
            holder.textView.isVisible = true
            holder.textView.text = sessionItem.header
            holder.activeSessionView.setMatchParentHeight(false)
            // No spacing decoration is attached here, so these lists get no last-item spacing.
        } else {
            holder.textView.isGone = true
            holder.activeSessionView.setMatchParentHeight(true)
            // Because the loop above always clears it first, a holder rebound from another mode to
            // mode 2 loses its spacing.
            holder.sessionList.addItemDecoration(itemDecoration)
        }
        val layoutManager = LinearLayoutManager(
            holder.sessionList.context,
            LinearLayoutManager.HORIZONTAL,
            false
        ).apply {
            // Lets the nested list prefetch four items when its row is about to scroll into view.
            initialPrefetchItemCount = 4
        }
        with(holder.sessionList) {
            this.layoutManager = layoutManager
            // A new adapter each bind, so no inner state carries over from the item this holder
            // showed before.
            adapter = SessionListAdapter(
                mode = sessionItem.mode,
                sessions = sessionItem.sessions,
                header = sessionItem.header,
                sessionSource = sessionItem.sessionSource,
                clickSubject = sessionItem.clickSubject,
                timeSubject = sessionItem.timeSubject
            )
            setRecycledViewPool(recycledViewPool)
        }
    }

    class SessionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val sessionList: RecyclerView = itemView.findViewById(ViewIds.sessionChild)
        val textView: TextView = itemView.findViewById(ViewIds.textView)
        val activeSessionView: ConstraintLayout = itemView.findViewById(ViewIds.activeSessionView)
    }

    companion object {
        private val diffCallback: DiffUtil.ItemCallback<BasePaymentController.SessionItem> =
            object : DiffUtil.ItemCallback<BasePaymentController.SessionItem>() {
                override fun areItemsTheSame(
                    oldItem: BasePaymentController.SessionItem,
                    newItem: BasePaymentController.SessionItem
                ): Boolean = oldItem == newItem

                override fun areContentsTheSame(
                    oldItem: BasePaymentController.SessionItem,
                    newItem: BasePaymentController.SessionItem
                ): Boolean {
                    // Null session lists on both sides count as equal. For example, mode 1 with
                    // three sessions against mode 1 with three different sessions counts as
                    // unchanged and is not rebound.
                    return oldItem.mode == newItem.mode && oldItem.sessions?.size == newItem.sessions?.size
                }
            }
    }
}

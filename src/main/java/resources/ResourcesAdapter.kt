/*
 * Turns a list of InAppLink groups into RecyclerView rows: for each group, a header row with its
 * header text, then one row per contained Link. Type 0 rows show the header through
 * HeaderViewHolder. Type 1 rows show the link title through MenuItemViewHolder, and a click on one
 * pushes the link's URL to clickSubject. setLinks fills the rows without notifying the adapter, so
 * it has to run before the adapter is attached, as ResourcesFragment does.
 */
package resources

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.payment2.BaseListAdapter2
import app.resources.ViewIds
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.InAppLink
import io.parking.core.data.Link

class ResourcesAdapter : BaseListAdapter2<String>() {

    private var links: List<InAppLink> = mutableListOf()
    private val listItems = ArrayList<Item>()

    /**
     * Appends to listItems, keeping the order of the groups and of each group's inner links.
     */
    private fun buildListItems() {
        links.forEach { link ->
            listItems.add(Item(0, link.header, null))
            link.links
                .forEach { listItems.add(Item(1, "", it)) }
        }
    }
    fun setLinks(value: List<InAppLink>) {
        links = value
        // An empty list leaves the existing rows unchanged.
        if (links.isNotEmpty()) {
            buildListItems()
        }
    }

    override fun getItemCount(): Int = listItems.size

    override fun getItemViewType(position: Int): Int = listItems[position].type

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = listItems[position]
        if(item.type == 0) {
            (holder as HeaderViewHolder).bindHeader(item.header)
        } else {
            (holder as MenuItemViewHolder).bind(item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if(viewType == 0) {
            HeaderViewHolder(
                LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.view_list_header, parent, false)
            )
        } else {
            MenuItemViewHolder(
                LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.view_menu_item, parent, false)
            )
        }
    }

    inner class MenuItemViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        fun bind(item: Item) {
            val link = item.link
            // When link is null, the title and the click listener stay as the recycled view had
            // them.
            link?.let {
                itemView.findViewById<TextView>(ViewIds.titleText).text = link.title
                itemView.setOnClickListener { view -> onItemClick(it, view) }
            }
        }

        private fun onItemClick(link: Link, view: View) {
            clickSubject.onNext(link.url)
        }

    }

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindHeader(s: String) {
            itemView.findViewById<TextView>(ViewIds.headerText).text = s
        }
    }

    /**
     * Type 0 rows use header and have a null link; type 1 rows carry the link and leave header
     * empty.
     */
    data class Item(
        val type: Int,
        val header: String,
        var link: Link?
    ) {
        companion object
    }
}

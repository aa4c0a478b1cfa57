/*
 * Feeds a RecyclerView with a country picker: a "common countries" block, followed by every
 * jurisdiction grouped under first-letter headers. The rows are rebuilt only once both
 * jurisdictions and countryCodes are non-empty, by whichever of the two setters runs second.
 * rebuildItems first fills the alphabetical section, collecting the rows whose code is in
 * countryCodes, and then puts those matched rows ahead of it. Row type 0 is a header and type 1 a
 * country. Tapping a country emits its code on isoObservable, and selectedIso decides which row
 * shows the check mark.
 */
package countries

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.helpers.getFlagDrawable
import app.resources.ViewIds
import app.sessions.ui.prependAll
import app.streams.EventStream
import app.subjects.ActionListener
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.jurisdiction.Jurisdiction

class CountryListAdapter(
    private val context: Context,
    selectedCountryISO: String
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Setting this alone shows nothing until countryCodes is non-empty. Setting it to an empty
     * list leaves the current items in place, because rebuildItems does nothing then.
     */
    var jurisdictions: List<Jurisdiction> = mutableListOf()
        set(value) {
            field = value
            if (countryCodes.isNotEmpty()) {
                rebuildItems()
            }
        }
    /**
     * Its order sets the order of the common section. An empty list never triggers a rebuild.
     */
    var countryCodes: List<String> = mutableListOf()
        set(value) {
            field = value
            if (jurisdictions.isNotEmpty()) {
                rebuildItems()
            }
        }

    /**
     * Any change rebinds every row, so the check mark moves to the row whose code equals the new
     * value.
     */
    var selectedIso = selectedCountryISO
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * The subject stays private; outside code only gets the read side through isoObservable.
     */
    private val isoSubject: ActionListener<String> = ActionListener.create()
    val isoObservable: EventStream<String> = isoSubject

    private val items = mutableListOf<CountryListItem>()

    /**
     * The common rows are the same CountryListItem objects already placed in the alphabetical
     * section. Each common country therefore appears twice in items: once in the top block and
     * once under its letter.
     */
    private fun addCommonSection(list: ArrayList<CountryListItem>) {
        val matchCommonCountries = matchItems(list)
        matchCommonCountries.prependAll(listOf(
            CountryListItem(
                0,
                context.getString(R.string.common_countries),
                null
            )
        ))
        items.prependAll(matchCommonCountries)
    }

    /**
     * A new header starts whenever the first letter differs from the previous header, so input
     * that is not sorted by name yields repeated letters. Example: Albania, Åland, Belgium gives
     * header A, Albania, Åland, header B, Belgium. Indexing jurisdictions[0] relies on
     * rebuildItems having checked that the list is non-empty.
     */
    private fun addJurisdictionSection(list: ArrayList<CountryListItem>) {
        // Clearing first makes each rebuild start from scratch instead of stacking onto the
        // previous rows.
        items.clear()
        var header = CountryListItem(
            0,
            firstLetter(jurisdictions[0]),
            null
        )
        items.add(header)
        jurisdictions.forEach {
            val headerStr = firstLetter(it)
            if (!isSameHeader(headerStr, header)) {
                header = CountryListItem(0, headerStr, null)
                items.add(header)
            }
            val item = CountryListItem(1, null, it)
            items.add(item)
            // list gathers the matches in jurisdiction order; matchItems later reorders them by
            // countryCodes.
            if (countryCodes.contains(item.jurisdiction?.code)) {
                list.add(item)
            }
        }
    }

    private fun rebuildItems() {
        if (jurisdictions.isNotEmpty()) {
            val list = ArrayList<CountryListItem>()
            addJurisdictionSection(list)
            // prepend the common countries section built from the collected items
            addCommonSection(list)
            notifyDataSetChanged()
        }
    }

    /**
     * Get the first letter of the jurisdiction name
     */
    private fun firstLetter(jurisdiction: Jurisdiction): String {
        // An empty name gives "", which then becomes a header with empty text.
        return (jurisdiction.name.firstOrNull())?.uppercaseChar()?.toString() ?: ""
    }

    /**
     * Å joins an existing A header rather than opening its own section.
     */
    private fun isSameHeader(uppercase: String, header: CountryListItem) =
        if (uppercase == "Å") "A" == header.text || uppercase == header.text
        else uppercase == header.text

    private fun matchItems(
        list: ArrayList<CountryListItem>
    ): MutableList<CountryListItem> {
        // Yields one entry per matched code. A code with no matching jurisdiction is skipped.
        return countryCodes.mapNotNull { commonCode ->
            var jurisdiction: CountryListItem? = null
            // Takes the first row with that code, so a code repeated in countryCodes produces
            // repeated common rows.
            for (item in list) {
                if (commonCode == item.jurisdiction?.code) {
                    jurisdiction = item
                    break
                }
            }
            jurisdiction
        }.toMutableList()
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = items[position].type

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        // The cast matches onCreateViewHolder, which builds a HeaderViewHolder for view type 0.
        if (item.type == 0) {
            (holder as HeaderViewHolder).bindHeader(item.text)
        } else {
            val item1 = item.jurisdiction
            val selected = item1?.code == selectedIso
            // A type 1 row without a jurisdiction is left unbound and keeps whatever the recycled
            // view last showed.
            item1?.let {
                (holder as CountryViewHolder).bind(it, selected, context)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type other than 0 gets a country row.
        return if (viewType == 0) {
            HeaderViewHolder(
                LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.view_list_header, parent, false)
            )
        } else {
            CountryViewHolder(
                LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.view_country_list_row, parent, false)
            )
        }
    }

    class CountryListItem(
        val type: Int,
        val text: String?,
        val jurisdiction: Jurisdiction?
    ) {
        companion object
    }

    inner class CountryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Written by bind and read on click, so a tap emits the code of the last jurisdiction
         * bound to this view.
         */
        lateinit var iso: String

        init {
            itemView.setOnClickListener { onCountryClick(this, it) }
        }

        private fun onCountryClick(
            holder: CountryViewHolder,
            view: View
        ) {
            isoSubject.onNext(holder.iso)
        }

        fun bind(
            item: Jurisdiction,
            selected: Boolean,
            context: Context
        ) {
            itemView.findViewById<TextView>(ViewIds.countryName).text = item.name
            itemView.findViewById<ImageView>(ViewIds.countryFlag).setImageDrawable(
                getFlagDrawable(context, item.code)
            )
            itemView.findViewById<ImageView>(ViewIds.selectedCheck).visibility = if (selected) View.VISIBLE else View.GONE
            iso = item.code
        }
    }

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindHeader(s: String?) {
            itemView.findViewById<TextView>(ViewIds.headerText).text = s
        }
    }
}

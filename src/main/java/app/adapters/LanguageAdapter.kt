/*
 * Backs a single-choice language list. setLanguages and setCurrentLanguage store state and redraw
 * every row, and onBindViewHolder derives each row's label and check mark from that state. Taps go
 * out through a PublishSubject, so only subscribers present when the tap happens receive the code.
 */
package app.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import util.capitalizeFirst
import java.util.Locale

/**
 * Lists language codes, each named in its own language, with the current one checked. A tap emits
 * the row's code on selections.
 */
class LanguageAdapter(private val activity: Activity) : RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder>() {

    private val selected = PublishSubject.create<String>()
    private var languages: List<String> = emptyList()
    /**
     * Empty until setCurrentLanguage is called, so a non-empty code list has no checked row before
     * then.
     */
    private var currentLanguage = ""

    fun selections(): Observable<String> = selected

    fun setLanguages(languages: List<String>?) {
        // A null list is treated as empty.
        this.languages = languages.orEmpty()
        notifyDataSetChanged()
    }

    fun setCurrentLanguage(language: String) {
        currentLanguage = language
        notifyDataSetChanged()
    }

    override fun getItemCount() = languages.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = LanguageViewHolder(
        LayoutInflater.from(activity)
            .inflate(android.R.layout.simple_list_item_single_choice, parent, false) as CheckedTextView
    )

    override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
        val code = languages[position]
        val locale = Locale(code)
        // The name is asked of the row's own locale, so "de" is named in German whatever the
        // device language is.
        holder.row.text = locale.getDisplayLanguage(locale).capitalizeFirst()
        holder.row.isChecked = code == currentLanguage
        // The listener is replaced on every bind, so a recycled row emits the code it currently
        // shows.
        holder.row.setOnClickListener { selected.onNext(code) }
    }

    class LanguageViewHolder(val row: CheckedTextView) : RecyclerView.ViewHolder(row)
}

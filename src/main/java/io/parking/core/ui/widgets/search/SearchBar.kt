/*
 * Wraps an inflated search layout in a card and turns its text field into a debounced stream of
 * search terms. The constructor inflates the layout, adds it as the card's only child and wires
 * the clear button. searchTermChanges updates the clear button on each edit before debouncing, and
 * the onBackPress setter installs the back-button action.
 */
package io.parking.core.ui.widgets.search

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import androidx.cardview.widget.CardView
import app.resources.ViewIds
import com.google.android.material.textfield.TextInputEditText
import com.jakewharton.rxbinding2.widget.RxTextView
import com.passportparking.mobile.parkwhiteplains.R
import io.reactivex.Observable
import java.util.concurrent.TimeUnit

class SearchBar : CardView {

    private val rootView: View

    private fun onClearClick(view: View) {
        rootView.findViewById<TextInputEditText>(ViewIds.searchTerm).text?.clear()
    }

    private fun updateClearButtonVisibility(searchTerm: CharSequence) {
        rootView.findViewById<ImageButton>(ViewIds.clearButton).visibility =
            if (searchTerm.isEmpty()) View.INVISIBLE else View.VISIBLE
    }

    private fun toSearchTerm(it: CharSequence): String {
        val str = it.toString()
        return if (str.isEmpty()) "" else str
    }

    // The value is only attached to the back button, not stored.
    var onBackPress: (() -> Unit)? = null
        set(value) {
            // Each assignment replaces the click listener and nothing is stored, so reading
            // onBackPress yields null; assigning null leaves a listener that does nothing.
            rootView.findViewById<ImageButton>(ViewIds.backButton).setOnClickListener { value?.invoke() }
        }

    /**
     * Renamed on the JVM because the property setter already compiles to setOnBackPress with the
     * same parameter type.
     */
    @JvmName("updateOnBackPress")
    fun setOnBackPress(action: (() -> Unit)?) {
        onBackPress = action
    }

    fun searchTermChanges(): Observable<String> {
        return RxTextView.textChanges(rootView.findViewById<TextInputEditText>(ViewIds.searchTerm))
            .doOnNext(this::updateClearButtonVisibility)
            .map(this::toSearchTerm)
            .debounce(debounceMillis, TimeUnit.MILLISECONDS)
    }

    private var debounceMillis = 100L

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        val layoutInflater = context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Inflated without attaching so that addView below makes it this card's child.
        rootView = layoutInflater.inflate(R.layout.view_search_bar, this, false)

        addView(rootView)


        rootView.findViewById<ImageButton>(ViewIds.clearButton)
            .setOnClickListener(this::onClearClick)
    }
}

/*
 * Collects menu settings through chained setters and turns them into one BottomSheetDialog on the
 * first build, create or getDialog call. Setters called after that do not change the cached sheet.
 * The content is a vertical LinearLayout holding the header, or a plain title row when only a
 * title is set, followed by the item rows in list order.
 */
package app.bottommenu

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.passportparking.mobile.parkwhiteplains.R

/**
 * Builds a bottom sheet menu: an optional header (title, icon, body and a prompt) over one row
 * per item. A tap on a row reports its index and closes the sheet.
 *
 * A header layout may hold the views `alertIcon`, `alertTitle`, `alertBody` and `alertButtonText`;
 * an item layout is a TextView or holds one named `menuItemTitle`.
 */
class BottomMenuBuilder(private val context: Context) {

    private var title: String? = null
    private var icon: Int? = null
    private var body: String? = null
    private var buttonText: String? = null
    /**
     * When null, the header falls back to a plain title row, or to nothing when the title is also
     * null.
     */
    private var headerLayout: Int? = null
    /**
     * When null, rows use the platform simple_list_item_1 layout.
     */
    private var itemLayout: Int? = null
    private var onItemClick: ((DialogInterface, Int) -> Unit)? = null
    private var dialog: BottomSheetDialog? = null

    var items: List<String> = emptyList()
        private set

    fun setTitle(title: String?) = apply { this.title = title }

    fun setIcon(icon: Int) = apply { this.icon = icon }

    fun setBody(body: String?) = apply { this.body = body }

    fun setButtonText(text: String?) = apply { buttonText = text }

    fun setHeaderLayout(layout: Int?) = apply { headerLayout = layout }

    fun setItemLayout(layout: Int) = apply { itemLayout = layout }

    /**
     * Rows show each item's text.
     */
    fun setItems(items: List<*>) = apply { this.items = items.map { it.toString() } }

    /**
     * Renamed on the JVM so it does not clash with the getter generated for the items property.
     */
    @JvmName("itemList")
    fun getItems(): List<String> = items

    fun setOnItemClickListener(listener: (DialogInterface, Int) -> Unit) = apply { onItemClick = listener }

    fun setItemClickListener(listener: (DialogInterface, Int) -> Unit) = setOnItemClickListener(listener)

    /**
     * The sheet; built once, later calls return the same one.
     */
    fun build(): BottomSheetDialog = dialog ?: createDialog().also { dialog = it }

    fun create(): BottomSheetDialog = build()

    @JvmName("sheetDialog")
    fun getDialog(): BottomSheetDialog = build()

    private fun createDialog(): BottomSheetDialog {
        val sheet = BottomSheetDialog(context)
        val inflater = LayoutInflater.from(context)
        val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // Copied to a local because a mutable property cannot be smart-cast to non-null for
        // inflate.
        val header = headerLayout
        if (header != null) {
            val view = inflater.inflate(header, content, false)
            icon?.let { res -> view.findViewById<ImageView>(R.id.alertIcon)?.setImageResource(res) }
            // Each header view is filled when its value is set and hidden when it is null. A view
            // the layout lacks is skipped.
            view.findViewById<TextView>(R.id.alertTitle)?.setTextOrHide(title)
            view.findViewById<TextView>(R.id.alertBody)?.setTextOrHide(body)
            view.findViewById<TextView>(R.id.alertButtonText)?.setTextOrHide(buttonText)
            content.addView(view)
        } else if (title != null) {
            val view = inflater.inflate(android.R.layout.simple_list_item_1, content, false) as TextView
            view.text = title
            content.addView(view)
        }
        items.forEachIndexed { index, item ->
            val row = inflater.inflate(itemLayout ?: android.R.layout.simple_list_item_1, content, false)
            // The lookup goes to the row itself, then a child named menuItemTitle, then the first
            // TextView found depth-first. If none is found, the row shows no text but still reacts
            // to taps.
            val text = row as? TextView ?: row.findViewById(R.id.menuItemTitle) ?: row.firstTextView()
            text?.text = item
            row.setOnClickListener {
                // The listener runs before dismiss, so it receives the sheet while it is still
                // showing.
                onItemClick?.invoke(sheet, index)
                sheet.dismiss()
            }
            content.addView(row)
        }
        sheet.setContentView(content)
        return sheet
    }

    /**
     * Children are visited in index order, so the first TextView in layout order wins.
     */
    private fun View.firstTextView(): TextView? {
        if (this is TextView) return this
        if (this is ViewGroup) {
            for (i in 0 until childCount) {
                getChildAt(i).firstTextView()?.let { return it }
            }
        }
        return null
    }

    private fun TextView.setTextOrHide(value: String?) {
        text = value
        // GONE rather than INVISIBLE, so a view without a value also takes up no space.
        visibility = if (value == null) View.GONE else View.VISIBLE
    }
}

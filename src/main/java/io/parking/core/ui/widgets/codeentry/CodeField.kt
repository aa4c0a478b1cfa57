/*
 * Shows a code one character per CodeCell child and publishes it through codeSubject as the cells
 * fill. Sizes and flags come from the CodeField styleable, and then exactly cellCount cells are
 * built. setCode clears the row and feeds characters through appendChar, which fills the cell at
 * enteredCount and emits the joined text of all cells. onMeasure and onLayout place the cells side
 * by side using the attribute values alone.
 */
package io.parking.core.ui.widgets.codeentry

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ViewGroup
import com.passportparking.mobile.parkwhiteplains.R
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import views.CodeCell

class CodeField @JvmOverloads constructor(context: Context, attrs: AttributeSet) : ViewGroup(context, attrs) {

    private val cells = mutableListOf<CodeCell>()
    /**
     * A PublishSubject, so subscribers receive only codes emitted after they subscribe; nothing is
     * replayed.
     */
    private val  codeSubject: Subject<String> = PublishSubject.create()
    private var cellCount = 6
    private var showText = true
    private var cellWidth: Int = 0
    private var cellHeight: Int = 0
    private var cellSpacing: Int = 0
    private var textSize: Int = 0
    private var cellBackground: Drawable? = null
    /**
     * The next cell to fill, from 0 up to cellCount.
     */
    private var enteredCount: Int = 0
    private var cellPaddingHorizontal: Int = 0
    private var cellPaddingVertical: Int = 0

    init {
        context.theme.obtainStyledAttributes(attrs, R.styleable.CodeField, 0, 0).apply {
            // Attributes are read by their index within the CodeField styleable
            try {
                val metrics = this@CodeField.resources.displayMetrics
                // These defaults apply when an attribute is absent: 6 cells, 50dp cell width and
                // height, 20dp spacing, 24sp text and 50dp padding each way.
                cellCount = getInt(5, 6)
                cellWidth = getDimensionPixelSize(4,
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, metrics).toInt())
                cellHeight = getDimensionPixelSize(1,
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, metrics).toInt())
                cellSpacing = getDimensionPixelSize(2,
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, metrics).toInt())
                textSize = getDimensionPixelSize(3,
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24f, metrics).toInt())
                cellBackground = getDrawable(0)
                showText = getBoolean(8, true)
                cellPaddingHorizontal = getDimensionPixelSize(7,
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, metrics).toInt())
                cellPaddingVertical = getDimensionPixelSize(6,
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, metrics).toInt())
            }
            finally {
                recycle()
            }
        }

        addCells()
    }

    private fun appendChar(value: String, fullCode: Boolean) {
        if (value.length > 1) {
            throw IllegalArgumentException("Values are limited to 1 character in length.")
        }

        // Characters past the last cell are dropped silently; each accepted one emits the joined
        // text so far, so setCode("123") emits "1", then "12", then "123".
        if (enteredCount < cellCount) {
            cells[enteredCount].text = value
            enteredCount++
            if (fullCode) codeSubject.onNext(getCode())
        }
    }

    private fun addCells() {
        repeat(cellCount) { i ->
            val cell = CodeCell(context)
            with(cell) {
                setShowText(showText)
                setTextSize(textSize)
                contentDescription =
                    context.getString(R.string.content_description_code_entry, i.toString())
                // constantState.newDrawable().mutate() gives each cell its own drawable, so state
                // changes in one cell do not show in the others; a null background passes null.
                setCodeStateListDrawable(cellBackground?.constantState?.newDrawable()?.mutate())
            }
            addView(cell)
            // Layout params exist only after addView, which supplies defaults for a child that has
            // none, so the size is set here rather than before.
            cell.layoutParams.width = cellWidth
            cell.layoutParams.height = cellHeight
            cell.setCellPadding(cellPaddingHorizontal, cellPaddingVertical)
            cells.add(cell)
        }
    }

    private fun getCode(): String {
        var code = ""
        cells.forEach { cell -> code += cell.text }
        return code
    }

    fun clear() {
        cells.forEach { c -> c.text = "" }
        // Nothing is emitted on clear, and the next character fills the first cell again.
        enteredCount = 0
    }

    fun getCodeSubject(): Observable<String> {
        return codeSubject
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var xOffset: Int

        repeat(cellCount) { i ->
            val child = getChildAt(i)
            // Each cell starts i widths plus i gaps from the left: with 150px cells and 60px
            // spacing, cell 2 starts at 300 + 120 = 420px.
            xOffset = (cellWidth * i) + if (i > 0) (cellSpacing * i) else 0
            child.layout(
                paddingLeft + xOffset,
                paddingTop,
                paddingLeft + xOffset + cellWidth,
                paddingTop + cellHeight)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The parent's measure specs are not consulted: 6 cells of 150px with 60px spacing give
        // 900 + 300 = 1200px before padding.
        val childrenWidth = (cellWidth * cellCount) + (cellSpacing * (cellCount - 1))
        setMeasuredDimension(paddingLeft + childrenWidth + paddingRight,
            paddingTop + cellHeight + paddingBottom)

        val childHeightSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
        val childWidthSpec = MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY)

        repeat(childCount) { i ->
            getChildAt(i).measure(childWidthSpec, childHeightSpec)
        }
    }

    fun setCode(code: String) {
        clear()

        repeat(code.length) { i -> appendChar(code[i].toString(), true) }
    }

    /**
     * Set the error state of CodeField to true or false.
     *
     * @param error When true, every cell is put in its error state
     */
    fun setError(error: Boolean) {
        // Clear the entered code on error when text is hidden
        if (!showText && error) {
            clear()
        }
        cells.map { c -> c.setError(error) }
    }
}

/*
 * Shows spaces as cards built in code, each a centered number label inside a MaterialCardView.
 * DiffAdapter supplies the item list, the diffing and updateSubject. This class matches spaces by
 * id for identity and by equality for content, so a space whose fields change but whose id stays
 * the same is rebound in place.
 */
package spaces

import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.adapter.DiffAdapter
import com.google.android.material.card.MaterialCardView
import io.parking.core.data.space.Space

/**
 * One card per space, showing its number; a tap emits the space on the updates stream.
 */
class SpaceAdapter : DiffAdapter<Space, Space>() {

    /**
     * There is no layout file; every view type gets the same card built here.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        // 4 dp converted to pixels: on a screen of density 2 the margin is 8 px, and the padding
        // is 32 px.
        val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, context.resources.displayMetrics).toInt()
        val padding = margin * 4
        val label = TextView(context).apply {
            gravity = Gravity.CENTER
            setPadding(padding, padding, padding, padding)
        }
        val card = MaterialCardView(context).apply {
            layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(margin, margin, margin, margin) }
            addView(label)
        }
        return SpaceViewHolder(card, label)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // A null list or an out-of-range position leaves the holder unbound instead of throwing.
        val space = items?.getOrNull(position) ?: return
        (holder as SpaceViewHolder).bind(space)
    }

    override fun areItemsTheSame(oldItem: Space, newItem: Space) = oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: Space, newItem: Space) = oldItem == newItem

    private inner class SpaceViewHolder(private val card: MaterialCardView, private val label: TextView) :
        RecyclerView.ViewHolder(card) {

        fun bind(space: Space) {
            label.text = space.number
            // accentColor is read on every bind, so a change to it shows as cards are rebound.
            card.setCardBackgroundColor(ContextCompat.getColor(card.context, accentColor))
            // The listener is replaced on each bind, so a recycled card emits its current space.
            card.setOnClickListener { updateSubject.onNext(space) }
        }
    }
}

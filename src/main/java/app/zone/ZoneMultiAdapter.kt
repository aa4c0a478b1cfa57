/*
 * Binds a list of zone selections to rows for a multi-select list view, showing each zone's city
 * and state with a tick or an empty circle for its selection flag. isSelected is read on every
 * getView, so flipping a ZoneSelection's flag changes its row the next time that row is drawn.
 */
package app.zone

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.passportparking.mobile.parkwhiteplains.R

/**
 * Adapter backing a zone multi-selection list
 */
class ZoneMultiAdapter(private val context: Context,
                       private val dataSource: ArrayList<ZoneSelection>) : BaseAdapter() {

    /**
     * Looked up from the context on every access rather than stored.
     */
    private val inflater: LayoutInflater
        get() = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    private fun inflateItemView(view: View?, parent: ViewGroup?) : View {
        // A recycled row is reused as is; a new one is inflated without attaching it to the
        // parent, leaving that to the list.
        return view ?: inflater.inflate(R.layout.view_zone_multi_list_item, parent, false)
    }

    override fun getCount(): Int {
        return dataSource.size
    }

    override fun getItem(position: Int): Any {
        return dataSource[position]
    }

    override fun getItemId(position: Int): Long {
        // Ids are just positions, so an item's id changes if the list is reordered.
        return position.toLong()
    }

    /**
     * Both branches set the drawable and the tint, so a recycled row never keeps the previous
     * item's selection look.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = inflateItemView(convertView, parent)
        val item = getItem(position) as ZoneSelection
        view.findViewById<TextView>(R.id.cityName).text = item.zone.location.city
        view.findViewById<TextView>(R.id.stateName).text = item.zone.location.state
        view.findViewById<ImageView>(R.id.zoneSelectCheckBoxImage).run {
            if (!item.isSelected) {
                setImageDrawable(ContextCompat.getDrawable(this@ZoneMultiAdapter.context, R.drawable.code_circle_filled))
                setColorFilter(ContextCompat.getColor(this@ZoneMultiAdapter.context, R.color.unselectedRadioButton), PorterDuff.Mode.SRC_IN)
            } else {
                setImageDrawable(ContextCompat.getDrawable(this@ZoneMultiAdapter.context, R.drawable.ic_check))
                setColorFilter(ContextCompat.getColor(this@ZoneMultiAdapter.context, R.color.colorAccent), PorterDuff.Mode.SRC_IN)
            }
        }
        return view
    }
}

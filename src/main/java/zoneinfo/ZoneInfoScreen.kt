/*
 * Shows one zone's HTML info text under a title joined from an optional location label and the
 * zone number. create packs the zone id and the label into the arguments. createView builds the
 * views in code, onViewCreated observes the zone by id, showZone fills the two text views, and
 * onDestroyView drops them. Links in the info text are tappable.
 */
package zoneinfo

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.core.widget.TextViewCompat
import app.payment2.BasePaymentController
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import io.parking.core.data.zone.Zone
import io.parking.core.data.zone.ZoneRepository
import javax.inject.Inject

/**
 * The information text of one zone, under its location label and number.
 */
class ZoneInfoScreen(args: Bundle) : BasePaymentController(args) {

    /**
     * Must be injected before onViewCreated, which reads it.
     */
    @Inject
    lateinit var zoneRepository: ZoneRepository

    override val screenName = "zone_info"

    /**
     * Set in createView and cleared in onDestroyView, so showZone's safe calls skip updates when
     * no view exists.
     */
    private var titleView: TextView? = null
    private var infoView: TextView? = null

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        val context = inflater.context
        // 16 dp in pixels, used both as the outer padding and as the gap above the info.
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, context.resources.displayMetrics).toInt()
        val title = TextView(context).apply {
            TextViewCompat.setTextAppearance(this, com.google.android.material.R.style.TextAppearance_MaterialComponents_Headline6)
        }
        val info = TextView(context).apply {
            // Lets links in the HTML respond to taps.
            movementMethod = LinkMovementMethod.getInstance()
            setPadding(0, padding, 0, 0)
        }
        titleView = title
        infoView = info
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(title)
            addView(info)
        }
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        // A missing zone id argument reads as 0.
        zoneRepository.getZoneById(args.getLong(KEY_ZONE_ID)).reObserve(this) { showZone(it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        titleView = null
        infoView = null
    }

    private fun showZone(resource: Resource<Zone>?) {
        // Nothing is shown until a resource carries zone data.
        val zone = resource?.data ?: return
        // While loading, cached data is shown only if it already has info; otherwise the screen
        // waits for a later emission.
        if (resource.status == Status.LOADING && zone.info == null) return
        // Null parts are dropped: label "Main St" with number "12" gives "Main St 12", and a null
        // label gives "12".
        titleView?.text = listOfNotNull(args.getString(KEY_LOCATION_LABEL), zone.number).joinToString(" ")
        // Null info clears the text; otherwise the HTML is parsed in legacy mode.
        infoView?.text = zone.info?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY) }
    }

    companion object {
        private const val KEY_ZONE_ID = "zoneId"
        private const val KEY_LOCATION_LABEL = "locationLabel"

        /**
         * The label may be null, in which case the title is left without it.
         */
        fun create(zoneId: Long, locationLabel: String?) = ZoneInfoScreen(Bundle().apply {
            putLong(KEY_ZONE_ID, zoneId)
            putString(KEY_LOCATION_LABEL, locationLabel)
        })
    }
}

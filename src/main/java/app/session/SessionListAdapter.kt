/*
 * Feeds a RecyclerView of parking sessions, choosing each row's kind from the mode value and, in
 * mode 2, from each session's isActive flag. onCreateViewHolder inflates a layout per view type
 * and onBindViewHolder casts the holder back by the same type number, so the two when blocks must
 * stay in step. Active and expired rows subscribe to timeSubject and redraw their time text on
 * every emitted tick. Each rebind disposes the previous subscription first. Taps and expiry are
 * reported as BasePaymentController.Event values on clickSubject; the session list itself is never
 * changed here.
 */
package app.session

import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import app.sessions.ui.formatTimeLeft
import app.sessions.ui.formatTimeLeftShort
import app.sessions.ui.isActive
import com.google.android.material.card.MaterialCardView
import com.passportparking.mobile.parkwhiteplains.R
import app.currency.CurrencyFormatter
import io.parking.core.data.session.Session
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.temporal.ChronoUnit
import clock.Clock
import vehicle.util.displayName

// View types: 1 no active sessions, 2 active session, 3 quick park, 4 loading, 5 expired session.
class SessionListAdapter(private val mode: Int?,
                         private val sessions: List<Session>?,
                         private val header: String?,
                         val sessionSource: ActiveSessionViewModel?,
                         val clickSubject: PublishSubject<BasePaymentController.Event>?,
                         val timeSubject: PublishSubject<OffsetDateTime>?)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * With no list at all one row is still shown, for the loading or single-mode view, while an
     * empty list gives zero rows.
     */
    override fun getItemCount(): Int {
        return sessions?.size ?: 1
    }

    override fun getItemViewType(position: Int): Int {

        // In mode 2 each row is checked: a session whose isActive is false becomes type 5, and
        // anything else, including a null list, becomes type 2. Any other non-null mode is used as
        // the type of every row, and a null mode means type 4.
        return when {
            mode == 2 -> {
                val isExpired = (sessions?.get(position)?.isActive?.not() ?: false)

                if (isExpired)
                    5
                else
                    2
            }
            mode != null -> mode
            else -> 4
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Relies on onCreateViewHolder having built the holder class that matches this number; a
        // type with no branch here is left unbound.
        when (holder.itemViewType) {
            1 -> (holder as NoActiveSessionsHolder).bind(header)
            2 -> (holder as ActiveSessionHolder).bind(sessions?.get(position))
            3 -> (holder as QuickParkHolder).bind(sessions?.get(position))
            4 -> (holder as LoadingHolder).bind()
            5 -> (holder as ExpiredSessionHolder).bind(sessions?.get(position))
        }
    }

    /**
     * Unknown view types fall back to the no-active-sessions layout, so every type number still
     * yields a holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            1 -> NoActiveSessionsHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_no_active_sessions, parent, false))
            2 -> ActiveSessionHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_active_session, parent, false))
            3 -> QuickParkHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_quick_park, parent, false))
            4 -> LoadingHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_loading, parent, false))
            5 -> ExpiredSessionHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_expired_session, parent, false))
            else -> NoActiveSessionsHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_no_active_sessions, parent, false))
        }
    }

    inner class ActiveSessionHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Tick subscription for the session now bound, kept so a rebind can dispose it before this
         * recycled holder starts following another session.
         */
        private var subscription: Disposable? = null
        /**
         * Starts as black so the first updateTimeLabel call sees a difference and applies the
         * accent color once.
         */
        private var accentColor = ContextCompat.getColor(itemView.context, R.color.black)
        /**
         * Stays zero until the first tick arrives, so an add-time tap before then is ignored.
         */
        private var remainingSeconds = 0L
        /**
         * Read once when the holder is created, not on each bind; it is shown with the zone number
         * in the zone label.
         */
        private var zoneLabel: String? =  sessionSource?.getSupportPhone(itemView.context)

        fun bind(session: Session?) {

            // A null session leaves the row as it was and starts no timer.
            session?.also {

                clickSubject?.also {
                    bindSession(session, it)
                }

                subscription?.dispose()
                // Each tick recomputes the time left, and once it is zero or below,
                // SESSION_EXPIRED is emitted on every further tick while this session stays bound.
                // The visibility line runs after updateTimeLabel because that method may force add
                // time visible; this puts it back to INVISIBLE when extensions are off.
                subscription = timeSubject?.subscribe { time ->
                    remainingSeconds = secondsBetween(session.endTime, session.zone.timeZone, time)

                    if (remainingSeconds <= 0 && clickSubject != null)
                        clickSubject.onNext(BasePaymentController.Event(BasePaymentController.Event.Type.SESSION_EXPIRED, session.id))
                    updateTimeLabel(session.endTime)
                    itemView.findViewById<TextView>(R.id.addTime).visibility = if (session.zone.settings.extensionsEnabled) View.VISIBLE else View.INVISIBLE
                }
            }
        }

        // Seconds from now until the end time, both read as local times of the zone's time zone.
        private fun secondsBetween(endTime: OffsetDateTime, timeZone: String, now: OffsetDateTime): Long {
            val id = ZoneId.of(timeZone)
            val endLocal = endTime.atZoneSameInstant(id).toLocalDateTime()
            val nowLocal = now.atZoneSameInstant(id).toLocalDateTime()
            // Both sides are local times of the same zone, so e.g. an end of 18:00:00 and a now of
            // 17:58:30 give 90, and after the end the result is negative.
            val seconds = ChronoUnit.SECONDS.between(nowLocal, endLocal)
            return seconds
        }

        private fun bindSession(session: Session, subject: PublishSubject<BasePaymentController.Event>) {
            // time and spannable come from the same format call, so time.length equals the
            // spannable's length and the span below runs to its end.
            val time: CharSequence =
                    CurrencyFormatter.format(session.endTime,
                            itemView.context,
                            ZoneId.of(session.zone.timeZone))

            val spannable = SpannableString(CurrencyFormatter.format(session.endTime,
                itemView.context,
                ZoneId.of(session.zone.timeZone)))
            // Finds the first "on" in the text and draws from there to the end at half size, so
            // for a text of the form "A on B" the "on B" part shrinks; with no "on" the text keeps
            // one size.
            val valueIndex = spannable.toString().indexOf("on")
            if (valueIndex != -1) {
                spannable.setSpan(RelativeSizeSpan(.5f), valueIndex, time.length, 0)
            }

            itemView.findViewById<TextView>(R.id.payment_end_time).setText(spannable)
            itemView.findViewById<TextView>(R.id.payment_end_time).setTextColor(ContextCompat.getColor(itemView.context, R.color.white))

            itemView.findViewById<TextView>(R.id.zone_name).text =
                    itemView.context.resources.getString(R.string.card_zone_label, zoneLabel, session.zone.number)

            itemView.findViewById<TextView>(R.id.remaining_time).setTextColor(ContextCompat.getColor(itemView.context, R.color.white))

            // Prefers the space number; without one it falls back to the vehicle nickname, then
            // the license plate.
            val txt = if (session.space?.number != null)
                itemView.context.resources.getString(R.string.space_format, session.space?.number)
            else session.vehicle?.nickname ?: session.vehicle?.licensePlateNumber

            // When no text is found the view keeps whatever text it already had.
            if (!txt.isNullOrEmpty()) {
                itemView.findViewById<TextView>(R.id.space_vehicle).text =
                        itemView.context.resources.getString(R.string.active_session_space_vehicle, txt)
            }

            // For zone type "single" the space or vehicle text replaces the zone label, and its
            // own view is hidden.
            if (session.zone.type == "single") {
                itemView.findViewById<TextView>(R.id.zone_name).text = itemView.findViewById<TextView>(R.id.space_vehicle).text
                itemView.findViewById<TextView>(R.id.space_vehicle).visibility = View.GONE
            }

            // The tap only asks for more time while remainingSeconds from the latest tick is
            // positive.
            itemView.findViewById<TextView>(R.id.addTime).setOnClickListener {
                if (remainingSeconds > 0)
                    subject.onNext(BasePaymentController.Event(BasePaymentController.Event.Type.ADD_TIME, session.id))
            }

            itemView.findViewById<TextView>(R.id.addTime).visibility = if (session.zone.settings.extensionsEnabled) View.VISIBLE else View.INVISIBLE

            itemView.findViewById<MaterialCardView>(R.id.cardParking).setOnClickListener {
                subject.onNext(BasePaymentController.Event(BasePaymentController.Event.Type.SESSION_DETAIL_REQ, session.id))
            }
        }

        private fun updateTimeLabel(time: OffsetDateTime) {

            val newAccentColor = ContextCompat.getColor(itemView.context, R.color.accent)
            // Color views are touched only when the stored color differs, which after the first
            // tick is never, so later ticks just update the text.
            if (accentColor != newAccentColor) {

                itemView.findViewById<View>(R.id.spacer).setBackgroundColor(newAccentColor)

                itemView.findViewById<TextView>(R.id.addTime).setBackgroundColor(newAccentColor)
                itemView.findViewById<TextView>(R.id.addTime).visibility = View.VISIBLE

                accentColor = newAccentColor
            }

            itemView.findViewById<TextView>(R.id.remaining_time).text = formatRemaining(time)
            itemView.findViewById<TextView>(R.id.remaining_time).invalidate()
            itemView.findViewById<MaterialCardView>(R.id.cardParking).invalidate()
            itemView.findViewById<TextView>(R.id.addTime).invalidate()
        }

        /**
         * Counts from Clock.now(), not from the emitted tick time, toward the session end time.
         */
        fun formatRemaining(endTime: OffsetDateTime): String {
            return Clock.now().formatTimeLeft(itemView.context, endTime)
        }
    }

    /**
     * Row for a session whose isActive is false; its timer only refreshes the ended text, and it
     * wires no add-time action.
     */
    inner class ExpiredSessionHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var subscription: Disposable? = null
        private var zoneLabel: String? =  sessionSource?.getSupportPhone(itemView.context)

        fun bind(session: Session?) {

            session?.also {

                clickSubject?.also {
                    bindSession(session, it)
                }

                subscription?.dispose()
                // The emitted time is ignored; the text is rebuilt from Clock.now() through
                // formatEndedText.
                subscription = timeSubject?.subscribe {
                    updateTimeText(session.endTime)
                }
            }
        }

        /**
         * Short text for the gap between now and the end time, placed into the session_ended_short
         * string.
         */
        private fun formatEndedText(time: OffsetDateTime): String {
            val shortTime = Clock.now().formatTimeLeftShort(itemView.context, time)

            return itemView.context.resources.getString(R.string.session_ended_short, shortTime)
        }

        private fun bindSession(session: Session, subject: PublishSubject<BasePaymentController.Event>) {
            val time: CharSequence =
                    CurrencyFormatter.format(session.endTime,
                        itemView.context,
                        ZoneId.of(session.zone.timeZone))

            val spannable = SpannableString(CurrencyFormatter.format(session.endTime,
                itemView.context,
                ZoneId.of(session.zone.timeZone)))
            // Same half-size rule as the active row: from the first "on" to the end of the text.
            val valueIndex = spannable.toString().indexOf("on")
            if (valueIndex != -1) {
                spannable.setSpan(RelativeSizeSpan(.5f), valueIndex, time.length, 0)
            }

            itemView.findViewById<TextView>(R.id.payment_end_time).setText(spannable)
            itemView.findViewById<TextView>(R.id.payment_end_time).setTextColor(ContextCompat.getColor(itemView.context, R.color.white))

            itemView.findViewById<TextView>(R.id.expired_zone).text =
                itemView.context.resources.getString(R.string.card_zone_label, zoneLabel, session.zone.number)

            itemView.findViewById<TextView>(R.id.remaining_time).setTextColor(ContextCompat.getColor(itemView.context, R.color.white))

            val txt = if (session.space?.number != null)
                itemView.context.resources.getString(R.string.space_format, session.space?.number)
            else session.vehicle?.nickname ?: session.vehicle?.licensePlateNumber

            if (!txt.isNullOrEmpty()) {
                itemView.findViewById<TextView>(R.id.expired_space_vehicle).text =
                    itemView.context.resources.getString(R.string.active_session_space_vehicle, txt)
            }

            // As in the active row, a "single" zone shows the space or vehicle text in place of
            // the zone label.
            if (session.zone.type == "single") {
                itemView.findViewById<TextView>(R.id.expired_zone).text = itemView.findViewById<TextView>(R.id.expired_space_vehicle).text
                itemView.findViewById<TextView>(R.id.expired_space_vehicle).visibility = View.GONE
            }

            // Tapping the card asks for the session detail by session id.
            itemView.findViewById<CardView>(R.id.cardView).setOnClickListener {
                subject.onNext(BasePaymentController.Event(BasePaymentController.Event.Type.SESSION_DETAIL_REQ, session.id))
            }
        }

        private fun updateTimeText(time: OffsetDateTime) {
            itemView.findViewById<TextView>(R.id.remaining_time).text = formatEndedText(time)
            itemView.findViewById<TextView>(R.id.remaining_time).invalidate()
        }
    }

    inner class QuickParkHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(session: Session?) {

            val purchasedEndTime = session?.purchasedEndTime

            // The purchased end time is used only when there is a session, the
            // quickParkUsePurchasedEndTime flag is exactly true, and that time is set and strictly
            // after startTime. A missing flag counts as off, and e.g. a start of 09:00 with a
            // purchase end of 08:30 falls back to endTime.
            val quickParkPurchasedEndTime =
                if ((session == null) || (sessionSource?.settingsRepo?.appSettings?.featureFlags?.quickParkUsePurchasedEndTime != true) ||
                        (purchasedEndTime==null) || !purchasedEndTime.isAfter(session.startTime)) null else purchasedEndTime

            val endTime: OffsetDateTime? =
                    quickParkPurchasedEndTime
                        ?:  session?.endTime

            // Falls back to the literal "Space" when no resources are available.
            val space = itemView.context.resources?.getString(R.string.space)
                ?: "Space"
            val phone = sessionSource?.getSupportPhone(itemView.context)
            val startTime = session?.startTime
                    // Shows the stretch from start time toward the chosen end time in short form,
                    // or clears the text if either time is null.
                    itemView.findViewById<TextView>(R.id.quick_park_time).text =
                        if (endTime != null && startTime != null) startTime.formatTimeLeftShort(
                                itemView.context,
                                endTime)
                        else null
                    // Uses the vehicle's displayName, or else the space word followed by the space
                    // number, e.g. "Space 12".
                    itemView.findViewById<TextView>(R.id.quick_park_vehicle).text =
                            session?.vehicle?.let { it.displayName } ?: session?.space?.number?.let { "$space $it" }
                    // Joins the getSupportPhone value with the zone number, or clears the text
                    // when there is no zone number.
                    itemView.findViewById<TextView>(R.id.zone_name).text = session?.zone?.number?.let { "$phone $it" }

            // The whole session, which may be null, is sent with QUICK_PARK.
            itemView.setOnClickListener {
                clickSubject?.also {
                    it.onNext(BasePaymentController.Event(BasePaymentController.Event.Type.QUICK_PARK, session))

                }
            }
        }
    }

    /**
     * Loading rows carry no data, so binding does nothing.
     */
    class LoadingHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind() {

        }
    }

    class NoActiveSessionsHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(header: String?) {
            itemView.findViewById<TextView>(R.id.header).text = header

            // Stops ancestors such as the RecyclerView from taking over the gesture so the inner
            // scroll view can scroll; returning false still lets the scroll view handle the touch
            // itself.
            itemView.findViewById<NestedScrollView>(R.id.no_active_scroll_view).setOnTouchListener { v, _ ->
                v.getParent().requestDisallowInterceptTouchEvent(true)
                return@setOnTouchListener false
            }

            // The shadow appears only when the content is scrolled away from the top, and hides
            // again at scrollY 0.
            itemView.findViewById<NestedScrollView>(R.id.no_active_scroll_view).setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
                if (scrollY == 0)
                    itemView.findViewById<View>(R.id.shadow).visibility = View.INVISIBLE
                else
                    itemView.findViewById<View>(R.id.shadow).visibility = View.VISIBLE
            })
        }
    }
}

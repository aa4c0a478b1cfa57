/*
 * Extension helpers for the parking session screens: they fill a history row from a Session, order
 * sessions, format remaining time and fee labels, and adjust keyboards, transitions, app bars and
 * padding. bindSessionItem fills row views and sends row taps through notifyRowTap to the event
 * bus. The two time-left formatters share one arithmetic and differ only in which string and
 * plural resources they use. The keyboard helpers run in a fixed order: focus first, then wait for
 * window focus, then post the request to the input method.
 */
package app.sessions.ui

import android.app.Activity
import android.content.Context
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat

import app.history.HistoryAdapter
import app.resources.ViewIds

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.passportparking.mobile.parkwhiteplains.R
import com.visa.SensoryBrandingView

import clock.Clock

import androidx.transition.Scene
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import androidx.transition.TransitionManager

import io.parking.core.data.lineitem.LineItem
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.session.Session

import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.math.abs

import app.subjects.ActionListener

import app.currency.CurrencyFormatter
import app.locale.LocaleUtils

import disposables.DisposableBag
import disposables.DisposableItem

import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.TextStyle

fun SpannableString.applyForegroundColor(context: Context, colorId: Int) {
    // The span covers the whole text, from 0 to length, and the resource id is resolved to a color
    // through ContextCompat.
    setSpan(ForegroundColorSpan(colorId.let { ContextCompat.getColor(context, colorId) }), 0, length, 0)
}

fun bindSessionItem(itemView: View,
                    data: Session,
                    language: String,
                    country: String,
                    locationPhrase: String,
                    hasNext: Boolean,
                    eventBus: ActionListener<HistoryAdapter.Event>?,
                    isSpaceBased:Boolean) {
    itemView.findViewById<TextView>(ViewIds.sessionTotal).text = data.formatTotal(language, country)
    itemView.findViewById<TextView>(ViewIds.sessionDayOfWeek).text = data.formatStartDayOfWeek(itemView.context)
    itemView.findViewById<TextView>(ViewIds.sessionStartTime).text =
        CurrencyFormatter.formatTime(data.startTime, itemView.context, ZoneId.of(data.zone?.timeZone))
    itemView.findViewById<TextView>(ViewIds.sessionDayOfMonth).text = data.startTime.dayOfMonth.toString()

    // Space-based rows show a space number for "space" and "single" zones and the zone's address
    // for other zone types; other rows show the location phrase with the zone number.
    if(isSpaceBased) {
        itemView.findViewById<TextView>(ViewIds.sessionLocation).text =
            if (data.zone?.type == "space" || data.zone?.type == "single") {
                itemView.context.getString(R.string.space_number, data.space?.number)
            } else {
                data.zone?.location?.address
            }
    }else{
        itemView.findViewById<TextView>(ViewIds.sessionLocation).text =
            itemView.context.getString(R.string.location_type_zone_number, locationPhrase, data.zone?.number
            )
    }

    // The divider is only ever hidden here, so the last row of a list shows no divider below it.
    if (!hasNext) itemView.findViewById<View>(ViewIds.sessionDivider).visibility = View.GONE

    // With a null event bus no click listener is set on the row.
    if (eventBus != null) {
        itemView.findViewById<LinearLayout>(ViewIds.sessionRow).apply {
            setOnClickListener {
                notifyRowTap(eventBus, data, it)
            }
        }
    }
}

private fun notifyRowTap(eventBus: ActionListener<HistoryAdapter.Event>, data: Session, view: View) {
    // Only the session id travels with the ROW_TAP event; the tapped view is not used.
    eventBus.send(HistoryAdapter.Event(HistoryAdapter.EventType.ROW_TAP, data.id))
}

/**
 * Sessions whose end is still ahead of now come first, soonest ending first; the rest follow, most
 * recently ended first. A session ending exactly now has a difference of 0 and lands in the second
 * group. For example, end times now+5, now+2, now-1 and now-9 come out as +2, +5, -1, -9.
 */
fun List<Session>.sortActiveFirst() =
    filter { it.endTime.toEpochSecond() - OffsetDateTime.now().toEpochSecond() > 0 }
        .sortedWith(Comparator { session1, session2 ->
            (session1.endTime.toEpochSecond() - session2.endTime.toEpochSecond()).toInt()
        }) + filter { it.endTime.toEpochSecond() - OffsetDateTime.now().toEpochSecond() <= 0 }
        .sortedWith(Comparator { session1, session2 ->
            (session2.endTime.toEpochSecond() - session1.endTime.toEpochSecond()).toInt()
        })

/**
 * throttleFirst passes the first click and drops any further clicks within delay milliseconds,
 * which defaults to 1000.
 */
fun View.throttledClicks(delay: Long = 1000) =
    clicks().throttleFirst(delay, TimeUnit.MILLISECONDS)

/**
 * Both an empty text and the literal text "null" give null, so a stringified null from a text
 * watcher reads as no input.
 */
fun Editable.textOrNull(): String? = toString().run {
    if (isEmpty() or (this == "null")) null else this
}

fun Scene.showWithListener(activity: Activity?, resId: Int?, listener: Transition.TransitionListener? = null) {
    // With a null activity nothing happens; with a null resId the scene is entered without any
    // animation.
    activity?.run {
        if (resId == null) {
            enter()
        } else {
            val transition = TransitionInflater.from(activity).inflateTransition(resId)
            listener?.let {
                // The listener is attached before TransitionManager.go starts the transition, so
                // it receives the transition's callbacks.
                transition.addListener(listener)
            }
            TransitionManager.go(this@showWithListener, transition)
        }
    }
}

fun View.applyStatusBarPadding() {
    // The platform status bar height is looked up by name; an id of 0 means it was not found, and
    // the top padding then becomes 0.
    val resourceId: Int = resources.getIdentifier("status_bar_height", "dimen", "android")
    val statusBarHeight = if (resourceId > 0) {
        resources.getDimensionPixelSize(resourceId)
    } else {
        0
    }
    // Only the top padding is replaced; left, right and bottom keep their current values.
    setPadding(paddingLeft, statusBarHeight, paddingRight, paddingBottom)
}

fun View.setMatchParentHeight(b: Boolean) {
    val layoutParams = this.layoutParams
    if (b) {
        // -1 and -2 are the layout parameter values for MATCH_PARENT and WRAP_CONTENT; the params
        // object is assigned back so the view picks up the new height.
        layoutParams.height = -1
        this.layoutParams = layoutParams
    } else {
        layoutParams.height = -2
        this.layoutParams = layoutParams
    }
}

/**
 * Each key goes on its own line inside braces. For example, message "m" and a bundle holding a=1
 * give "m: \n{\na: 1 \n}".
 */
fun formatBundle(message: String, bundle: Bundle): String {
    var bundleString = message + ": \n{"
    for (key in bundle.keySet()) {
        bundleString = "$bundleString\n$key: ${bundle.get(key)} "
    }
    bundleString = "$bundleString\n}"
    return bundleString
}

/**
 * Any type not matched below, null included, gets the generic fee_other label.
 */
fun LineItem.getFeeLabel(context: Context) =
    when (type) {
        "fee" -> context.getString(R.string.fee_parking)
        "tax" -> context.getString(R.string.fee_tax)
        "surcharge" -> context.getString(R.string.fee_surcharge)
        "sms" -> context.getString(R.string.fee_sms)
        "convenience" -> context.getString(R.string.fee_convenience)
        "original" -> context.getString(R.string.fee_original)
        "validation" -> context.getString(R.string.fee_validation)
        else -> context.getString(R.string.fee_other)
    }

fun View.focusAndShowKeyboard() {
    requestFocus()
    if (hasWindowFocus()) {
        showTheKeyboardNow(this)
    } else {
        // Wait until the window has focus before requesting the keyboard.
        viewTreeObserver.addOnWindowFocusChangeListener(object : ViewTreeObserver.OnWindowFocusChangeListener {

            override fun onWindowFocusChanged(hasFocus: Boolean) {
                if (hasFocus) {
                    showTheKeyboardNow(this@focusAndShowKeyboard)
                    // The listener removes itself after the first time focus is gained, so the
                    // keyboard is requested only once per call.
                    viewTreeObserver.removeOnWindowFocusChangeListener(this)

                }
            }
        })
    }
}

private fun showTheKeyboardNow(view: View) {
    // The request is skipped if the view lost focus meanwhile; posting it runs it after the
    // current message on the view's queue.
    if (view.isFocused) {
        view.post { showKeyboardNow(view) }
    }
}

private fun showKeyboardNow(view: View) {
    val inputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.showSoftInput(view, 1)
}

fun Session.formatTotal(language: String, country: String): String {
    return CurrencyFormatter.formatAmount(total, currency, language, country)
}

fun OffsetDateTime.formatTimeLeftShort(context: Context, to: OffsetDateTime) : String {
    val resources = context.resources
    // abs makes past and future targets format alike. The divisors are 60 seconds, 60 minutes and
    // 24 hours; partialMinutes, partialHours and partialDays are whole totals, and the *Remaining
    // values are what is left over in each unit.
    var secFromNow = abs(to.toEpochSecond() - toEpochSecond())
    val minutesLeft = TimeUnit.MINUTES.toSeconds(1)
    val hoursLeft = TimeUnit.HOURS.toMinutes(1)
    val daysLeft = TimeUnit.DAYS.toHours(1)
    val partialMinutes = secFromNow / minutesLeft
    val partialHours = partialMinutes / hoursLeft
    val partialDays = partialHours / daysLeft
    val minutesRemaining = partialMinutes % minutesLeft
    val hoursRemaining = partialHours % daysLeft
    val secondsRemaining = secFromNow % minutesLeft

    // Each plural word is chosen from the leftover count in its own unit, not from the total.
    val hrStr = resources.getQuantityString(R.plurals.hrStrShort, hoursRemaining.toInt())
    val minuteString = resources.getQuantityString(R.plurals.minuteStrShort, minutesRemaining.toInt())
    val secondString = resources.getQuantityString(R.plurals.secStrShort, secondsRemaining.toInt())
    // Worked example: 222 seconds gives partialMinutes 3 and partialHours 0, so the
    // minutes-and-seconds branch prints 3 and 42. 61440 seconds gives partialMinutes 1024,
    // partialHours 17 and minutesRemaining 4, so the hours branch prints 17 and 04. From 86400
    // seconds up, partialDays is at least 1 and the month and day of `to` are shown.
    return when {
        // For session more than 24 hours from now, show month and day e.g. (Aug 24)
        partialDays > 0 ->
            resources.getString(R.string.time_left_month_day_short,
                CurrencyFormatter.capitalize(to.month.getDisplayName(TextStyle.SHORT, LocaleUtils.getLocale(context))),
                to.dayOfMonth
            )

        // For sessions less than 1 day from now, show hours and minutes: e.g. (17 hrs 04 mins)
        (1 <= partialHours) && (partialHours < 24) ->
            resources.getString(R.string.time_left_hrs_mins_short,
                partialHours, hrStr, minutesRemaining, minuteString
            )

        // For session less than an 1 hour from now, show minutes only: e.g. (42 mins)
        (10 <= partialMinutes) && (partialMinutes < 60) ->
            resources.getString(R.string.time_left_mins_short, partialMinutes, minuteString)

        // For session less than 10 minutes from now, show minutes and seconds: e.g. (3 mins 42 s)
        (1 <= partialMinutes) && (partialMinutes < 10) ->
            resources.getString(R.string.time_left_mins_secs_short,
                partialMinutes, minuteString, secondsRemaining, secondString)

        // For session less than 1 minute from now, we only show seconds: e.g. (42 s)
        else ->
            resources.getString(R.string.time_left_secs_short, secondsRemaining, secondString)
    }
}

fun OffsetDateTime.formatTimeLeft(context: Context, to: OffsetDateTime) : String {
    val resources = context.resources
    // The arithmetic and branches match formatTimeLeftShort; only the long-form string and plural
    // resources differ.
    var secFromNow = abs(to.toEpochSecond() - toEpochSecond())
    val minutesLeft = TimeUnit.MINUTES.toSeconds(1)
    val hoursLeft = TimeUnit.HOURS.toMinutes(1)
    val daysLeft = TimeUnit.DAYS.toHours(1)
    val partialMinutes = secFromNow / minutesLeft
    val partialHours = partialMinutes / hoursLeft
    val partialDays = partialHours / daysLeft
    val minutesRemaining = partialMinutes % minutesLeft
    val hoursRemaining = partialHours % daysLeft
    val secondsRemaining = secFromNow % minutesLeft

    val hrStr = resources.getQuantityString(R.plurals.hrStr, hoursRemaining.toInt())
    val minuteString = resources.getQuantityString(R.plurals.minuteStr, minutesRemaining.toInt())
    val secondString = resources.getQuantityString(R.plurals.secStr, secondsRemaining.toInt())
    return when {
        // For session more than 24 hours from now, show month and day e.g. (Aug 24)
        partialDays > 0 ->
            resources.getString(R.string.time_left_month_day,
                CurrencyFormatter.capitalize(to.month.getDisplayName(TextStyle.SHORT, LocaleUtils.getLocale(context))),
                to.dayOfMonth
            )

        // For sessions less than 1 day from now, show hours and minutes: e.g. (17 hrs 04 mins)
        (1 <= partialHours) && (partialHours < 24) ->
            resources.getString(R.string.time_left_hrs_mins,
                partialHours, hrStr, minutesRemaining, minuteString
            )

        // For session less than an 1 hour from now, show minutes only: e.g. (42 mins)
        (10 <= partialMinutes) && (partialMinutes < 60) ->
            resources.getString(R.string.time_left_mins, partialMinutes, minuteString)

        // For session less than 10 minutes from now, show minutes and seconds: e.g. (3 mins 42 s)
        (1 <= partialMinutes) && (partialMinutes < 10) ->
            resources.getString(R.string.time_left_mins_secs,
                partialMinutes, minuteString, secondsRemaining, secondString)

        // For session less than 1 minute from now, we only show seconds: e.g. (42 s)
        else ->
            resources.getString(R.string.time_left_secs, secondsRemaining, secondString)
    }
}

fun Session.formatStartDayOfWeek(context: Context): String {
    // The short day name is taken in the app's locale and then upper-cased with the device's
    // default locale.
    return startTime.dayOfWeek.getDisplayName(TextStyle.SHORT, LocaleUtils.getLocale(context)).uppercase(Locale.getDefault())
}

fun SensoryBrandingView.handleSuccessfulPayment(activity: Activity?, card: Card?, callback: () -> Unit) {
    // Cards that are not Visa, or a missing activity, skip the animation and run the callback at
    // once.
    if (card?.type != "visa" || activity == null) {
        callback()
        return
    }

    with(activity.window) {
        val decor = decorView

        // The current status bar color is saved first so it can be put back when the animation
        // ends.
        @Suppress("DEPRECATION")
        val origStatusBarColor = statusBarColor

        @Suppress("DEPRECATION")
        if (VERSION.SDK_INT >= VERSION_CODES.M) {
            @Suppress("DEPRECATION")
            decor.systemUiVisibility =
                decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            statusBarColor = backdropColor
        }

        visibility = View.VISIBLE
        @Suppress("DEPRECATION")
        isSoundEnabled = true
        // The callback runs after the view is hidden and the status bar settings are reset,
        // whether or not err is set.
        animate { err: Error? ->
            visibility = View.INVISIBLE
            @Suppress("DEPRECATION")
            if (VERSION.SDK_INT >= VERSION_CODES.M) {
                @Suppress("DEPRECATION")
                statusBarColor = origStatusBarColor
                @Suppress("DEPRECATION")
                decor.systemUiVisibility =
                    decor.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
            callback()
        }
    }
}

fun View.hideKeyboard(context: Context) {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(windowToken, 0)
}

/**
 * A session counts as active only while its end time is strictly after Clock.now().
 */
val Session.isActive: Boolean get() = endTime > Clock.now()

fun EditText.addTextChangeListener(onTextChanged: (text: String, start: Int, before: Int, count: Int) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            // Only onTextChanged is forwarded; a null sequence becomes the text "null", which
            // textOrNull treats as no input.
            onTextChanged.invoke(p0.toString(), p1, p2, p3)
        }

        override fun afterTextChanged(p0: Editable?) {}
        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
    })
}

fun DisposableBag.addIfNotNull(subscription: DisposableItem?) {
    if (subscription != null) add(subscription)
}

operator fun <T> MutableList<T>.plusAssign(elements: List<T>) {
    // The elements are inserted at index 0, so list += other puts them in front. For example, [3]
    // += [1, 2] gives [1, 2, 3].
    this.addAll(0, elements)
}

val String.withoutSpaces: String
    get() = Regex("\\s").replace(this, "")

fun AppBarLayout.setAppBarDraggable(enabled: Boolean) {
    // The cast fails with a ClassCastException unless the app bar sits directly in a
    // CoordinatorLayout.
    val params = layoutParams as CoordinatorLayout.LayoutParams
    // Each call installs a new Behavior whose drag callback returns the enabled value captured at
    // that call.
    val behaviour = AppBarLayout.Behavior()
    behaviour.setDragCallback (object : AppBarLayout.Behavior.DragCallback() {
        override fun canDrag(appBarLayout: AppBarLayout): Boolean {
            return enabled
        }
    })
    params.setBehavior(behaviour)
}

fun CollapsingToolbarLayout.setToolbarPinned(isFixedInView: Boolean) {
    val params = layoutParams as AppBarLayout.LayoutParams

    // True lets the toolbar scroll until it collapses; false turns scrolling off.
    if (isFixedInView) {
        params.setScrollFlags(
            AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
        )
    } else {
        params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL)
    }
}

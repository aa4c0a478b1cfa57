/*
 * Lets the user choose a parking duration, in minutes, with hour and minute counters and a
 * shortcut picker, all configured by the arguments that newInstance packs into a Bundle. Every
 * choice made in this fragment goes through setDuration, which clamps the value to the first and
 * last increment and posts it into the duration LiveData. The observer, bound to the view
 * lifecycle, then redraws the counter texts, enables or hides the four step buttons, syncs the
 * shortcut picker and shows a max-time card. The increments must be ascending, and onViewCreated
 * assigns them before setupShortcuts, which checks whether they are empty.
 */
package rate.duration

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.payment2.BaseToolbarController
import app.resources.ViewIds
import com.passportparking.mobile.parkwhiteplains.R
import app.currency.CurrencyFormatter
import io.parking.core.data.rate.Rate.Shortcut
import io.parking.core.ui.widgets.picker.shortcut.V3ShortcutPicker
import logging.LoggerDelegates
import app.error.ErrorMessages
import app.cardpicker.CardPicker
import tracking.Tracker
import java.util.concurrent.TimeUnit

class DurationSelectionFragment : BaseToolbarController() {

    /**
     * Set only when shortcuts exist, so onDurationChanged skips the picker update while it stays
     * null.
     */
    private var shortcutPicker: V3ShortcutPicker? = null

    companion object {
        /**
         * Every parameter defaults to empty or false, and the Bundle keys written here are the
         * ones onViewCreated, setupCounters and setupShortcuts read back.
         */
        fun newInstance(increments: LongArray = LongArray(0),
            shortcuts: ArrayList<Shortcut> = ArrayList(0),
            isCommercialZoneSelected: Boolean = false,
            hideCounters: Boolean = false): DurationSelectionFragment {

            return DurationSelectionFragment().apply {
                arguments = Bundle().apply {
                    putLongArray("INCREMENTS", increments)
                    putParcelableArrayList("SHORTCUTS", shortcuts)
                    putBoolean("isCommercialZoneSelected", isCommercialZoneSelected)
                    putBoolean("HIDE_COUNTERS", hideCounters)
                }
            }
        }
    }

    /**
     * Durations in minutes that the counters step through, assigned in onViewCreated; stepping and
     * clamping assume ascending order.
     */
    private lateinit var increments: LongArray

    // Bounds of the selectable duration, taken from the first and last increment.
    private var minDuration = 0L
    private var maxDuration = 0L

    val cachedViews: MutableMap<Int, View> = LinkedHashMap()

    private enum class CounterUnit { HOURS, MINUTES }

    /**
     * Holds the chosen duration in minutes and stays null until the first posted value is
     * delivered.
     */
    private val duration = MutableLiveData<Long?>(null)

    /**
     * Returns the same LiveData instance, so a value set through it skips the clamping in
     * setDuration but still drives onDurationChanged.
     */
    val selectedDuration: MutableLiveData<Long?>
        get() = duration

    private val durationObserver = Observer<Long?> {
        onDurationChanged(it)
    }

    /**
     * Returning on null covers the initial value before any setDuration post arrives.
     */
    private fun onDurationChanged(duration: Long?) {
        if (duration == null) return
        shortcutPicker?.setDuration(duration)
        // Splits minutes into whole hours and a remainder, so 135 gives hrs 2 and min 15.
        val hrs: Long
        val min: Long = duration.rem(60).let {
            hrs = TimeUnit.MINUTES.toHours(duration)
            it
        }

        view?.findViewById<View>(ViewIds.hoursCounter)
            ?.findViewById<TextView>(ViewIds.counterValue)
            ?.text = "$hrs"

        view?.findViewById<View>(ViewIds.minutesCounter)
            ?.findViewById<TextView>(ViewIds.counterValue)
            ?.text = "$min"

        // Update buttons enabled state
        updateHoursButtons(
            minusEnabled = hrs > TimeUnit.MINUTES.toHours(minDuration),
            plusEnabled = hrs < TimeUnit.MINUTES.toHours(maxDuration)
        )
        // Unlike the hours pair, which compares whole hours, this pair compares the full duration
        // and turns off exactly at the bounds; with bounds 15 and 120 and duration 15, minutes
        // minus is off, and hours minus is off too because 0 is not above 0.
        updateMinutesButtons(
            minusEnabled = duration > minDuration,
            plusEnabled = duration < maxDuration
        )

        // Show "Max time reached"
        if (duration == maxDuration) {
            // Runs on every delivery equal to the maximum, so each such delivery posts another
            // delayed hide.
            showMaxTimeReached()
        }
    }

    private val hoursClickListener = View.OnClickListener { view ->
        onHoursCounterClick(view)
    }

    private val minutesClickListener = View.OnClickListener { view ->

        onMinutesCounterClick(view)
    }

    /**
     * The layout must contain every id looked up later: both counters, the shortcut picker and the
     * max-time card.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.view_rate_duration_selection_v3, container, false)
    }

    override fun onDestroyView() {
        // Drops the picker reference so the field does not outlive the view it points to.
        shortcutPicker = null
        super.onDestroyView()
        clearViews()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Bound to viewLifecycleOwner, so updates stop reaching the views once the view is
        // destroyed.
        duration.observe(viewLifecycleOwner, durationObserver)
        try {
            arguments?.getLongArray("INCREMENTS")
        } catch (e: Exception) {
            LoggerDelegates.getRatesLogger(Tracker.INSTANCE).d(e)
        }
        // A missing argument falls back to an empty array, which hides both counters and leaves
        // setDuration unclamped.
        increments = arguments?.getLongArray("INCREMENTS") ?: LongArray(0)
        if (increments.isNotEmpty()) {
            setupCounters(view)
        } else {
            view.findViewById<View>(ViewIds.hoursCounter).visibility = View.GONE
            view.findViewById<View>(ViewIds.minutesCounter).visibility = View.GONE
        }

        // Must run after increments is assigned, since it takes the duration from a shortcut only
        // when increments are empty.
        setupShortcuts(view)

        // The listener is attached even when the picker has been set to GONE.
        setupShortcutListener(view)
    }

    private fun setupCounters(view: View) {
        val hoursCounter = view.findViewById<View>(ViewIds.hoursCounter)
        val hoursCounterUnit = hoursCounter.findViewById<TextView>(ViewIds.counterUnit)
        // The quantities 23 and 59 only pick the plural form of each unit label; the numbers shown
        // come from onDurationChanged.
        val hourStr = resources.getQuantityString(R.plurals.hrStr, 23)
        hoursCounterUnit.text = CurrencyFormatter.format(hourStr)

        val minutesCounter = view.findViewById<View>(ViewIds.minutesCounter)
        val minutesCounterUnit = minutesCounter.findViewById<TextView>(ViewIds.counterUnit)
        val minuteStr = resources.getQuantityString(R.plurals.minuteStr, 59)
        minutesCounterUnit.text = CurrencyFormatter.format(minuteStr)

        // Both cards of a counter share one listener, which tells plus from minus by view id.
        hoursCounter.findViewById<CardView>(ViewIds.minusCard).setOnClickListener(hoursClickListener)
        hoursCounter.findViewById<CardView>(ViewIds.plusCard).setOnClickListener(hoursClickListener)
        minutesCounter.findViewById<CardView>(ViewIds.minusCard).setOnClickListener(minutesClickListener)
        minutesCounter.findViewById<CardView>(ViewIds.plusCard).setOnClickListener(minutesClickListener)
        // Initialize min/max duration from the available increments.
        minDuration = increments.first()
        maxDuration = increments.last()
        // Starts at the shortest increment; the counters redraw once the posted value is
        // delivered.
        setDuration(minDuration)

        arguments?.let { args ->
            val isCommercialZoneSelected = args.getBoolean("isCommercialZoneSelected")
            // Only swaps icons and the dashed-line background; the counters step the same way
            // either way.
            if (isCommercialZoneSelected) {
                val newDrawable =
                    ResourcesCompat.getDrawable(resources, R.drawable.counter_minus_commercial, null)
                val newDrawablePlus =
                    ResourcesCompat.getDrawable(resources, R.drawable.counter_plus_commercial, null)
                val dashedLineCommercial =
                    ResourcesCompat.getDrawable(resources, R.drawable.dashed_line_commercial, null)

                // Update hours counter icons and background
                hoursCounter.findViewById<CardView>(ViewIds.minusCard)
                    .findViewById<ImageView>(ViewIds.minusIcon)
                    .setImageDrawable(newDrawable)
                hoursCounter.findViewById<CardView>(ViewIds.plusCard)
                    .findViewById<ImageView>(ViewIds.plusIcon)
                    .setImageDrawable(newDrawablePlus)
                hoursCounter.findViewById<LinearLayout>(ViewIds.dashedLine).background = dashedLineCommercial

                // Update minutes counter icons and background
                minutesCounter.findViewById<CardView>(ViewIds.minusCard)
                    .findViewById<ImageView>(ViewIds.minusIcon)
                    .setImageDrawable(newDrawable)
                minutesCounter.findViewById<CardView>(ViewIds.plusCard)
                    .findViewById<ImageView>(ViewIds.plusIcon)
                    .setImageDrawable(newDrawablePlus)
                minutesCounter.findViewById<LinearLayout>(ViewIds.dashedLine).background = dashedLineCommercial
            }

            // Read only inside setupCounters, so it has an effect only when increments exist.
            if (args.getBoolean("HIDE_COUNTERS")) {
                // INVISIBLE hides the counters but keeps their layout space.
                hoursCounter.visibility = View.INVISIBLE
                minutesCounter.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Empties cachedViews and is called from onDestroyView after the superclass call.
     */
    fun clearViews() {
        cachedViews.clear()
    }

    private fun setupShortcuts(view: View) {
        val shortcuts = arguments?.getParcelableArrayList<Shortcut>("SHORTCUTS") ?: arrayListOf()
        if (shortcuts.isNotEmpty()) {
            // updateItems also receives the commercial flag, read again here from the arguments.
            this.shortcutPicker = view.findViewById<V3ShortcutPicker>(ViewIds.shortcutPicker).apply {
                updateItems(shortcuts, arguments?.getBoolean("isCommercialZoneSelected") == true)
            }
            // When increments exist, the minimum set in setupCounters stays the start value;
            // otherwise the first shortcut's duration is used unclamped.
            if (increments.isEmpty()) {
                setDuration(shortcuts.first<Shortcut>().duration)
            }
        } else {
            view.findViewById<V3ShortcutPicker>(ViewIds.shortcutPicker).visibility = View.GONE
        }

    }

    private fun setupShortcutListener(view: View) {
        // A selected shortcut's duration goes through setDuration, so it is clamped to the
        // increment bounds when they exist.
        view.findViewById<V3ShortcutPicker>(ViewIds.shortcutPicker).listener = object : CardPicker.Listener<Shortcut> {
            override fun onItemMoved() {}

            override fun onReachedEnd() {
            }

            override fun onItemSelected(item: Shortcut) {
                setDuration(item.duration)
            }
        }
    }

    /**
     * Clicks from any other view id are ignored.
     */
    private fun onHoursCounterClick(view: View) {
        when (view.id) {
            ViewIds.minusCard -> decrement(CounterUnit.HOURS)
            ViewIds.plusCard -> increment(CounterUnit.HOURS)
        }
    }

    private fun onMinutesCounterClick(view: View) {
        when (view.id) {
            ViewIds.minusCard -> decrement(CounterUnit.MINUTES)
            ViewIds.plusCard -> increment(CounterUnit.MINUTES)
        }
    }

    private fun decrement(counterUnit: CounterUnit) {
        // Requires a delivered duration, because value!! throws while the LiveData still holds
        // null.
        val duration0 = duration.value!!
        // With ascending increments, i0 counts those strictly below the current duration; for [15,
        // 30, 60, 90, 120] and 90, i0 is 3.
        val i0 = increments.count { it < duration0 }
        if (i0 <= 0) {
            return // Reached minimum duration.
        }

        // The index of the decremented duration.
        // Index of the increment exactly one unit lower than the current duration, or -1.
        val i = when (counterUnit) {
            // The hours step needs an increment exactly 60 lower: from 90 that is 30, at index 1.
            CounterUnit.HOURS -> increments.indexOf(duration0 - 60)
            // The minutes step moves to the next lower increment, from 90 to 60 at index 2.
            CounterUnit.MINUTES -> i0 - 1
        }
        if (i != -1) {
            setDuration(increments[i])
            return
        }

        // Otherwise, find the highest increment at least one hour below the current duration.
        when (counterUnit) {
            CounterUnit.HOURS -> {
                // Without an exact match, falls to the highest increment at least 60 below; from
                // 100 with the list above, 40 is missing, so 30 is chosen.
                val hoursI = increments.indexOfLast { it <= duration0 - 60 }
                if (hoursI != -1) {
                    setDuration(increments[hoursI])
                } else {
                    // The hours counter cannot be decremented without going lower than the minimum
                    // duration so set duration to the minimum.
                    setDuration(minDuration)
                }
            }
            CounterUnit.MINUTES -> {
                setDuration(minDuration)
            }
        }
    }

    private fun increment(counterUnit: CounterUnit) {
        val duration0 = duration.value!!
        // i0 is the index of the highest increment not above the current duration, or -1 if all
        // are above; for the list above and 60 it is 2, and at the last index nothing larger
        // exists.
        val i0 = increments.count { it <= duration0 } - 1
        if (i0 >= increments.lastIndex) {
            return // Reached maximum duration.
        }

        val i = when (counterUnit) {
            // From 60 the exact hours step finds 120 at index 4; from 90 there is no 150, so the
            // fallback below runs.
            CounterUnit.HOURS -> increments.indexOf(duration0 + 60)
            // Moves to the next higher increment, from 60 to 90, or to index 0 when the duration
            // is below every increment.
            CounterUnit.MINUTES -> i0 + 1
        }
        if (i != -1) {
            setDuration(increments[i])
            return
        }
        when (counterUnit) {
            CounterUnit.HOURS -> {
                // From 90 no increment reaches 150, so indexOfFirst gives -1 and the duration
                // becomes the maximum, 120.
                val hoursI = increments.indexOfFirst { it >= duration0 + 60 }
                if (hoursI != -1) {
                    setDuration(increments[hoursI])
                } else {
                    setDuration(maxDuration)
                }
            }
            CounterUnit.MINUTES -> {
                setDuration(maxDuration)
            }
        }
    }

    /**
     * Clamps to [minDuration, maxDuration] when there are increments, so they must be ascending:
     * if the first is greater than the last, coerceIn throws IllegalArgumentException. postValue
     * delivers on the main thread later, and several posts before delivery collapse into the last
     * one.
     */
    fun setDuration(value: Long) {
        // Without increments both bounds stay 0, so clamping would force every shortcut duration
        // to 0; such values pass unchanged.
        val newDuration = if (increments.isEmpty()) value
            else value.coerceIn(minDuration, maxDuration)
        duration.postValue(newDuration)
    }

    private fun updateHoursButtons(minusEnabled: Boolean, plusEnabled: Boolean) {
        val hoursMinuscard = view?.findViewById<View>(ViewIds.hoursCounter)?.findViewById<CardView>(
            ViewIds.minusCard
        )
        hoursMinuscard?.isEnabled = minusEnabled
        // Alpha 0 makes a disabled button fully transparent rather than dimmed, while its layout
        // space remains.
        hoursMinuscard?.alpha = if (minusEnabled) 1f else 0f
        val hourspluscard = view?.findViewById<View>(ViewIds.hoursCounter)?.findViewById<CardView>(
            ViewIds.plusCard
        )
        hourspluscard?.isEnabled = plusEnabled
        hourspluscard?.alpha = if (plusEnabled) 1f else 0f
    }

    private fun updateMinutesButtons(minusEnabled: Boolean, plusEnabled: Boolean) {
        val minutesMinusCard = view?.findViewById<View>(ViewIds.minutesCounter)?.findViewById<CardView>(
            ViewIds.minusCard
        )
        minutesMinusCard?.isEnabled = minusEnabled
        minutesMinusCard?.alpha = if (minusEnabled) 1f else 0f

        val minutesPlusCard = view?.findViewById<View>(ViewIds.minutesCounter)?.findViewById<CardView>(
            ViewIds.plusCard
        )
        minutesPlusCard?.isEnabled = plusEnabled
        minutesPlusCard?.alpha = if (plusEnabled) 1f else 0f
    }

    private fun showMaxTimeReached() {
        // The card is shown and hidden again after the delay from ErrorMessages; INVISIBLE keeps
        // its layout space.
        val maxTimeReachedCard = view?.findViewById<CardView>(R.id.maxTimeReached)
        maxTimeReachedCard?.apply {
            visibility = View.VISIBLE

            postDelayed({
                hideCard(this)
            }, ErrorMessages().delayMillis())
        }
    }

    private fun hideCard(card: CardView) {
        card.visibility = View.INVISIBLE
    }
}

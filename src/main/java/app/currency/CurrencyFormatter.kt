/*
 * Holds stateless text helpers: currency amounts, times and dates in a given zone, distances,
 * capitalization, spans that bold or link part of a string, and email and code checks. Amounts,
 * times and dates take their locale from LocaleUtils.getLocale. Distances and capitalization use
 * the US or the default JVM locale. Every public amount overload ends in the private formatAmount
 * that takes a Locale.
 */
package app.currency

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.format.DateFormat
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.util.Patterns
import android.view.View
import app.locale.LocaleUtils
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * Text formatting for amounts, times and distances, and small text checks.
 */
object CurrencyFormatter {

    private const val METERS_PER_MILE = 1609.344f
    private const val METERS_PER_KILOMETER = 1000f

    /**
     * A label as it appears inside a sentence, in lower case.
     */
    fun format(text: String): String = text.lowercase(Locale.getDefault())

    fun format(amount: Number, currencyCode: String, context: Context): String =
        formatAmount(amount, currencyCode, LocaleUtils.getLocale(context))

    /**
     * End time as "5:30 PM on Jan 5" in the zone's time.
     */
    fun format(time: OffsetDateTime, context: Context, zoneId: ZoneId): String {
        val locale = LocaleUtils.getLocale(context)
        // The date is computed in the target zone, like the time, so a time of 23:30 at -05:00 on
        // Jan 5 shows as "Jan 6" in a +01:00 zone.
        val date = DateTimeFormatter.ofPattern("MMM d", locale).format(time.atZoneSameInstant(zoneId))
        return "${formatTime(time, context, zoneId)} on $date"
    }

    fun formatAmount(amount: Number, currencyCode: String, context: Context): String =
        format(amount, currencyCode, context)

    fun formatAmount(amount: Number, currencyCode: String, language: String, country: String): String =
        formatAmount(amount, currencyCode, Locale(language, country))

    fun formatPrice(amount: Number, currencyCode: String, context: Context): String =
        format(amount, currencyCode, context)

    fun formatCurrency(amount: Number, currencyCode: String, context: Context): String =
        format(amount, currencyCode, context)

    private fun formatAmount(amount: Number, currencyCode: String, locale: Locale): String {
        // The locale decides symbol placement and separators, and the code only swaps the unit; 5
        // in EUR with Locale.US gives "€5.00".
        val formatter = NumberFormat.getCurrencyInstance(locale)
        try {
            formatter.currency = Currency.getInstance(currencyCode)
        } catch (e: IllegalArgumentException) {
            // An unknown code keeps the locale's own currency.
        }
        return formatter.format(amount.toDouble())
    }

    fun formatTime(time: OffsetDateTime, context: Context, zoneId: ZoneId): String {
        // Follows the device's 12/24-hour setting, so 17:30 shows as "17:30" or "5:30 PM".
        val pattern = if (DateFormat.is24HourFormat(context)) "H:mm" else "h:mm a"
        return DateTimeFormatter.ofPattern(pattern, LocaleUtils.getLocale(context))
            .format(time.atZoneSameInstant(zoneId))
    }

    fun formatDateTime(time: OffsetDateTime, context: Context, zoneId: ZoneId): String {
        val date = DateTimeFormatter.ofPattern("MMM d, yyyy", LocaleUtils.getLocale(context))
            .format(time.atZoneSameInstant(zoneId))
        return "$date ${formatTime(time, context, zoneId)}"
    }

    /**
     * The decimal mark is always a period and there is one decimal; 1609.344 m gives "1.0 mi".
     */
    fun formatMiles(meters: Float): String = String.format(Locale.US, "%.1f mi", meters / METERS_PER_MILE)

    /**
     * Unlike miles, the decimal mark follows the default locale; 2500 m gives "2.5 km" or "2,5
     * km".
     */
    fun formatKilometers(meters: Float): String =
        String.format(Locale.getDefault(), "%.1f km", meters / METERS_PER_KILOMETER)

    /**
     * Only the first character changes, so "parking lot" becomes "Parking lot", and an empty
     * string comes back unchanged.
     */
    fun capitalize(text: String): String =
        text.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }

    /**
     * Bolds the first case-insensitive match of the query.
     */
    fun highlight(text: String, query: String): CharSequence {
        val spannable = SpannableString(text)
        // An empty query is skipped, because indexOf would match it at 0 and the span would cover
        // nothing.
        val start = if (query.isEmpty()) -1 else text.indexOf(query, ignoreCase = true)
        if (start >= 0) {
            // The span covers the query's length, so "Main Street" with the query "st" bolds "St"
            // from 5 to 7.
            spannable.setSpan(StyleSpan(Typeface.BOLD), start, start + query.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return spannable
    }

    /**
     * Makes the first occurrence of the part clickable.
     */
    fun makeClickable(text: String, part: String, onClick: () -> Unit): SpannableString {
        val spannable = SpannableString(text)
        // Unlike highlight, this match is case-sensitive.
        val start = if (part.isEmpty()) -1 else text.indexOf(part)
        if (start >= 0) {
            spannable.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) = onClick()
            }, start, start + part.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return spannable
    }

    /**
     * Null or empty input fails before the pattern is run.
     */
    fun isValidEmail(email: CharSequence?): Boolean =
        !email.isNullOrEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()

    /**
     * Any non-blank text passes, and its format is not checked.
     */
    fun isValidCode(code: String?): Boolean = !code.isNullOrBlank()

    /**
     * The parts that hold more than whitespace.
     */
    fun filterParts(parts: List<String>): List<String> = parts.filter { it.isNotBlank() }
}

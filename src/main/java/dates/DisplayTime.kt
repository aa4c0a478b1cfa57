package dates

import android.content.Context
import app.currency.CurrencyFormatter
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId

/**
 * The time of day in the zone, as the device shows times.
 */
fun OffsetDateTime.toDisplayTime(context: Context, zoneId: ZoneId): String =
    CurrencyFormatter.formatTime(this, context, zoneId)

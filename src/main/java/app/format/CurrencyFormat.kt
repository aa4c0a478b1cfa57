/*
 * Formats amounts as currency text through CurrencyFormatter; the total form also appends the
 * currency code after a space.
 */
package app.format

import android.content.Context
import app.currency.CurrencyFormatter

fun Number.formatCurrency(currencyCode: String, context: Context): String =
    CurrencyFormatter.format(this, currencyCode, context)

/**
 * A total names its currency, e.g. "$5.00 USD".
 */
fun Number.formatTotalCurrency(currencyCode: String, context: Context): String =
    "${formatCurrency(currencyCode, context)} $currencyCode"

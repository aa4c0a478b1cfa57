/*
 * Turns a Card into what the checkout list shows: text labels, a masked tail, an MM/yy expiry and
 * an icon. The labels prefer the card's own name and fall back to its type's display name or its
 * masked tail, and typeOf supplies that type.
 */
package app.payment.checkout

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import app.currency.CurrencyFormatter
import io.parking.core.data.payments.cards.Card
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

/**
 * Splits on "/" and filters the parts, so only exactly two parts pass: "12/27" is valid, while
 * "12" or "12/27/01" is invalid.
 */
fun isInvalidExpiry(exp: String): Boolean = CurrencyFormatter.filterParts(exp.split("/")).size != 2

fun cardLabel(card: Card): String = card.name?.toString() ?: maskedTail(card).toString()

fun fullLabel(card: Card, context: Context): String {
    val type = typeOf(card)
    val name = card.name ?: context.getString(type.displayName)
    return "$name - ${card.tail}"
}

fun maskedTail(card: Card): String = "* ${card.tail}"

fun formatExpiry(card: Card): String {
    // Day 1 is only a placeholder. For example, month 3 of 2027 formats as "03/27".
    val expiry = LocalDate.of(card.year, card.month, 1)
    val formatter = DateTimeFormatter.ofPattern("MM/yy")
    return formatter.format(expiry).toString()
}


fun icon(card: Card, context: Context): Drawable? = ContextCompat.getDrawable(
    context,
    typeOf(card).icon
)

package io.parking.core.data.payments.cards

import com.google.gson.annotations.SerializedName
import org.threeten.bp.YearMonth

/**
 * A saved card. Only the last digits (tail) are known to the app; month is 1-12 and year has four
 * digits.
 */
data class Card(
    val id: Long,
    val type: String,
    val tail: String,
    val name: String? = null,
    val month: Int,
    val year: Int,
    @SerializedName("postal_code") val postalCode: String? = null
)

/**
 * A card stays valid through the last day of its expiry month.
 */
fun Card.isExpired(): Boolean = YearMonth.of(year, month).isBefore(YearMonth.now())

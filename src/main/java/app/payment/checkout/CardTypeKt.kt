/*
 * Maps a Card's stored type name to a CardType, and guesses a CardType from a card number by
 * trying each type's regular expression in a fixed order.
 */
package app.payment.checkout

import io.parking.core.data.payments.cards.Card
import java.util.Locale
import java.util.regex.Pattern

/**
 * Uppercasing with Locale.ROOT keeps the result independent of the device language. Names that
 * match no constant make valueOf throw IllegalArgumentException.
 */
fun typeOf(card: Card): CardType = CardType.valueOf(card.type.uppercase(Locale.ROOT))

/**
 * Tries Mastercard, Amex, American Express, Discover, then Visa. The first pattern that matches
 * the whole number wins, types with a null pattern are skipped, and OTHER is returned when none
 * match. Each pattern is compiled again on every call.
 */
fun detectType(cardNumber: String): CardType {
    var cardType = CardType.MASTERCARD
    cardType.matchPattern?.let {
        if (Pattern.compile(it).matcher(cardNumber).matches())
            return cardType
    }

    cardType = CardType.AMEX
    cardType.matchPattern?.let {
        if (Pattern.compile(it).matcher(cardNumber).matches())
            return cardType
    }

    cardType = CardType.AMERICANEXPRESS
    cardType.matchPattern?.let {
        if (Pattern.compile(it).matcher(cardNumber).matches())
            return cardType
    }

    cardType = CardType.DISCOVER
    cardType.matchPattern?.let {
        if (Pattern.compile(it).matcher(cardNumber).matches())
            return cardType
    }

    cardType = CardType.VISA
    cardType.matchPattern?.let {
        if (Pattern.compile(it).matcher(cardNumber).matches())
            return cardType
    }
    return CardType.OTHER
}

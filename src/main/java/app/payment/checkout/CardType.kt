/*
 * Lists the card and wallet kinds the checkout knows. Each constant carries a string resource for
 * its name, a drawable for its icon, an optional regex for card numbers and an optional grouping
 * pattern, such as 4-6-5 for AMEX. Gson reads annotated constants from their lowercase names and
 * the others only from their own constant names.
 */
package app.payment.checkout

import com.google.gson.annotations.SerializedName
import com.passportparking.mobile.parkwhiteplains.R

enum class CardType(
    val displayName: Int,
    val icon: Int,
    val matchPattern: String?,
    val formatPattern: String?
) {
    @SerializedName("amex")
    AMEX(
        R.string.american_express,
        R.drawable.ic_amex,
        "^3[47].*",
        "#### ###### #####"
    ),
    /**
     * Same values as AMEX, but without SerializedName it is read only from the literal name
     * AMERICANEXPRESS.
     */
    AMERICANEXPRESS(
        R.string.american_express,
        R.drawable.ic_amex,
        "^3[47].*",
        "#### ###### #####"
    ),
    @SerializedName("visa")
    VISA(
        R.string.visa,
        R.drawable.ic_visa,
        "^4.*",
        "#### #### #### ####"
    ),
    @SerializedName("mastercard")
    MASTERCARD(
        R.string.mastercard,
        R.drawable.ic_mc,
        "^(5[1-5]|2720|222[1-9]|22[3-9]|2[3-6]|27[01]).*",
        "#### #### #### ####"
    ),
    @SerializedName("paypal")
    PAYPAL(R.string.paypal, R.drawable.ic_paypal, null, null),
    OTHER(R.string.credit_card, R.drawable.ic_credit_card, null, null),

    @SerializedName("discover")
    DISCOVER(
        R.string.discover,
        R.drawable.ic_discover,
        "(^6011|^65).*",
        "#### #### #### ####"
    ),
    DINERS(
        R.string.diners_club,
        R.drawable.ic_credit_card,
        null,
        "#### #### #### ####"
    ),

    @SerializedName("googlepay")
    GOOGLEPAY(
        R.string.google_pay,
        R.drawable.ic_gpay,
        null,
        null
    ),
    @SerializedName("applepay")
    APPLEPAY(
        R.string.apple_pay,
        R.drawable.ic_credit_card,
        null,
        null
    );
}

/*
 * Wraps each payment choice (a saved card, an owned wallet, PayPal, Google Pay and a wallet being
 * bought) as a PaymentMethod. Each subclass derives its id, kind and PaymentData from the one
 * model it holds, and its label, icon and description from that model plus a Context. For
 * parceling, a class writes either its model as JSON through the shared gson instance or a plain
 * long or string. Its CREATOR reads the same values back in the same order.
 */
package app.payment

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Parcel
import android.os.Parcelable
import androidx.core.content.ContextCompat
import app.currency.CurrencyFormatter
import app.payment.checkout.CardType
import app.payment.checkout.cardLabel
import app.payment.checkout.fullLabel
import app.payment.checkout.icon
import app.payment.checkout.maskedTail
import com.google.gson.Gson
import io.parking.core.data.payments.PaymentOption.PaymentMethodTypes
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.session.SessionRepository.PaymentData
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletPurchaseData
import io.parking.core.ui.widgets.payment.PaymentSelector
import java.util.Locale
import com.passportparking.mobile.parkwhiteplains.R

// The payment methods a user can pick. Models travel through a Parcel as their JSON.
private val gson = Gson()

/**
 * Lowercases the enum constant's name with the root locale, so CREDIT_CARD becomes "credit_card"
 * whatever the device language is.
 */
private fun methodName(type: PaymentMethodTypes) = type.name.lowercase(Locale.ROOT)

/**
 * Resolves the icon resource that a CardType names; used by the items whose icon depends only on a
 * fixed type.
 */
private fun drawable(context: Context, type: CardType): Drawable? = ContextCompat.getDrawable(context, type.icon)

/** A saved card. */
class CardPaymentItem(val card: Card) : PaymentMethod() {
    override val id: Long get() = card.id
    override val type: PaymentKind get() = PaymentKind.CARD
    // The method name is "credit_card" and the reference is the card's id; no token is passed.
    override val paymentData: PaymentData get() = PaymentData(methodName(PaymentMethodTypes.CREDIT_CARD), card.id)

    override fun getLabel(context: Context): String = cardLabel(card)

    override fun getIcon(context: Context): Drawable? = icon(card, context)

    // SHORT gives the masked tail, NORMAL gives the same text as getLabel, and only LONG needs the
    // Context.
    override fun getDescription(style: PaymentSelector.NameStyle, context: Context): String = when (style) {
        PaymentSelector.NameStyle.SHORT -> maskedTail(card)
        PaymentSelector.NameStyle.NORMAL -> cardLabel(card)
        PaymentSelector.NameStyle.LONG -> fullLabel(card, context)
    }

    // The whole Card goes in as one JSON string, which createFromParcel reads back as the only
    // value, so the two must change together.
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(gson.toJson(card))

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<CardPaymentItem> {
        override fun createFromParcel(source: Parcel) = CardPaymentItem(gson.fromJson(source.readString(), Card::class.java))
        override fun newArray(size: Int) = arrayOfNulls<CardPaymentItem>(size)
    }
}

/** A wallet the user owns; text carries the exchanged Google Pay token when it is reloaded that way. */
class WalletPaymentItem(val wallet: Wallet, val text: String = "") : PaymentMethod() {
    override val id: Long get() = wallet.id
    override val type: PaymentKind get() = PaymentKind.WALLET
    /**
     * An empty text becomes a null token, so the wallet is sent with a token only once one has
     * been set.
     */
    override val paymentData: PaymentData get() = PaymentData("wallet", wallet.id, text.ifEmpty { null })

    /**
     * The label is the balance formatted in the currency of the wallet's offer.
     */
    override fun getLabel(context: Context): String = CurrencyFormatter.format(wallet.balance, wallet.offer.currency, context)

    override fun getIcon(context: Context): Drawable? = ContextCompat.getDrawable(context, R.drawable.ic_wallet)

    override fun getDescription(style: PaymentSelector.NameStyle, context: Context): String = wallet.offer.name

    /**
     * Two strings, wallet JSON first and then text; createFromParcel reads them in this order and
     * turns a null text into "".
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(gson.toJson(wallet))
        dest.writeString(text)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<WalletPaymentItem> {
        override fun createFromParcel(source: Parcel) =
            WalletPaymentItem(gson.fromJson(source.readString(), Wallet::class.java), source.readString() ?: "")
        override fun newArray(size: Int) = arrayOfNulls<WalletPaymentItem>(size)
    }
}

/** The linked PayPal account; 0 stands for an account that is not linked yet. */
class PayPalPaymentItem(override val id: Long) : PaymentMethod() {
    override val type: PaymentKind get() = PaymentKind.PAYPAL
    /**
     * The id is passed through as given, so an unlinked account (0) is sent with reference 0.
     */
    override val paymentData: PaymentData get() = PaymentData(methodName(PaymentMethodTypes.PAYPAL), id)

    override fun getLabel(context: Context): String = context.getString(CardType.PAYPAL.displayName)

    override fun getIcon(context: Context): Drawable? = drawable(context, CardType.PAYPAL)

    override fun getDescription(style: PaymentSelector.NameStyle, context: Context): String = getLabel(context)

    /**
     * A single long is the whole state; createFromParcel rebuilds from that long alone.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeLong(id)

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<PayPalPaymentItem> {
        override fun createFromParcel(source: Parcel) = PayPalPaymentItem(source.readLong())
        override fun newArray(size: Int) = arrayOfNulls<PayPalPaymentItem>(size)
    }
}

/** Google Pay; text is the exchanged token once Google Pay has answered, empty before. */
class EmptyPaymentItem(val text: String) : PaymentMethod() {
    /**
     * Fixed at 0 because this item wraps no stored record.
     */
    override val id: Long get() = 0L
    override val type: PaymentKind get() = PaymentKind.GOOGLEPAY
    /**
     * No reference id is sent, and the token stays null while text is empty, e.g. before Google
     * Pay has answered.
     */
    override val paymentData: PaymentData get() = PaymentData(methodName(PaymentMethodTypes.GOOGLEPAY), null, text.ifEmpty { null })

    override fun getLabel(context: Context): String = context.getString(CardType.GOOGLEPAY.displayName)

    override fun getIcon(context: Context): Drawable? = drawable(context, CardType.GOOGLEPAY)

    override fun getDescription(style: PaymentSelector.NameStyle, context: Context): String = getLabel(context)

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(text)

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<EmptyPaymentItem> {
        override fun createFromParcel(source: Parcel) = EmptyPaymentItem(source.readString() ?: "")
        override fun newArray(size: Int) = arrayOfNulls<EmptyPaymentItem>(size)
    }
}

/** A new wallet being bought; purchaseData names the offer, the amounts and what pays for it. */
class GooglePayPurchaseItem(val purchaseData: WalletPurchaseData) : PaymentMethod() {
    /**
     * The item is identified by the offer being bought.
     */
    override val id: Long get() = purchaseData.offerId
    override val type: PaymentKind get() = PaymentKind.NEW_WALLET
    /**
     * The purchase's cardType string is used directly as the method name, and the whole
     * purchaseData travels along with the card id and token.
     */
    override val paymentData: PaymentData
        get() = PaymentData(purchaseData.cardType, purchaseData.cardId, purchaseData.gPayToken, purchaseData)

    /**
     * A missing currency is passed to the formatter as "".
     */
    override fun getLabel(context: Context): String =
        CurrencyFormatter.format(purchaseData.balance, purchaseData.currency ?: "", context)

    /**
     * Matches cardType against the CardType constant names ignoring case, so "paypal" selects
     * PAYPAL; a null or unmatched cardType falls back to OTHER.
     */
    override fun getIcon(context: Context): Drawable? =
        drawable(context, CardType.values().firstOrNull { it.name.equals(purchaseData.cardType, true) } ?: CardType.OTHER)

    override fun getDescription(style: PaymentSelector.NameStyle, context: Context): String = purchaseData.title ?: ""

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(gson.toJson(purchaseData))

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<GooglePayPurchaseItem> {
        override fun createFromParcel(source: Parcel) =
            GooglePayPurchaseItem(gson.fromJson(source.readString(), WalletPurchaseData::class.java))
        override fun newArray(size: Int) = arrayOfNulls<GooglePayPurchaseItem>(size)
    }
}

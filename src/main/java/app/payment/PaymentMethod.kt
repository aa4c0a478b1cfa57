/*
 * Abstract Parcelable base for a selectable payment option. Each subclass supplies an id, one of
 * five kinds, optional session payment data, and a label, icon and description that depend on the
 * context, with the description also chosen by a selector name style.
 */
package app.payment

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Parcelable
import io.parking.core.data.session.SessionRepository
import io.parking.core.ui.widgets.payment.PaymentSelector

abstract class PaymentMethod: Parcelable {


    enum class PaymentKind {
        WALLET, CARD, NEW_WALLET, PAYPAL, GOOGLEPAY
    }

    abstract val id: Long

    abstract val type: PaymentKind

    abstract fun getLabel(context: Context): String

    abstract fun getIcon(context: Context): Drawable?

    abstract val paymentData: SessionRepository.PaymentData?

    abstract fun getDescription(style: PaymentSelector.NameStyle, context: Context): String?

}

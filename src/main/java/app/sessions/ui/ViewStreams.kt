package app.sessions.ui

import android.app.Activity
import android.text.Editable
import android.view.View
import androidx.transition.Scene
import com.jakewharton.rxbinding2.view.RxView
import com.visa.SensoryBrandingView
import disposables.DisposableBag
import disposables.DisposableItem
import io.parking.core.data.payments.cards.Card
import io.reactivex.Observable

fun View.clicks(): Observable<Unit> = RxView.clicks(this).map { Unit }

/**
 * Plays the Visa branding for Visa cards, then runs the callback.
 */
fun SensoryBrandingView.showVisaBranding(activity: Activity?, card: Card?, callback: () -> Unit) =
    handleSuccessfulPayment(activity, card, callback)

@JvmName("showVisaBrandingOn")
fun showVisaBranding(view: SensoryBrandingView, activity: Activity?, card: Card?, callback: () -> Unit) =
    view.handleSuccessfulPayment(activity, card, callback)

/**
 * Goes to the scene, with the transition when one is given.
 */
fun Scene.enterScene(activity: Activity?, transitionResId: Int?) = showWithListener(activity, transitionResId)

/**
 * Puts the elements, in their own order, ahead of the existing ones.
 */
fun <T> MutableList<T>.prependAll(elements: List<T>) {
    addAll(0, elements)
}

@JvmName("throttledClicksOf")
fun throttledClicks(view: View) = view.throttledClicks()

@JvmName("focusAndShowKeyboardOn")
fun focusAndShowKeyboard(view: View) = view.focusAndShowKeyboard()

@JvmName("textOrNullOf")
fun textOrNull(text: Editable): String? = text.textOrNull()

val Editable.textOrNull: String?
    get() = textOrNull()

@JvmName("addIfNotNullTo")
fun addIfNotNull(bag: DisposableBag, subscription: DisposableItem?) = bag.addIfNotNull(subscription)

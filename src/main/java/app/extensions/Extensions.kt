/*
 * Thin extension wrappers that rename helpers from app.sessions.ui, plus a null-tolerant add for
 * DisposableBag and a whitespace stripper.
 */
package app.extensions

import android.content.Context
import android.text.Editable
import android.view.View
import app.sessions.ui.focusAndShowKeyboard as focusViewAndShowKeyboard
import app.sessions.ui.hideKeyboard as hideViewKeyboard
import app.sessions.ui.textOrNull as editableTextOrNull
import app.sessions.ui.throttledClicks
import disposables.DisposableBag
import disposables.DisposableItem
import io.reactivex.Observable

/**
 * Adds the subscription unless it is null.
 */
fun DisposableBag.addSafely(subscription: DisposableItem?) {
    if (subscription != null) add(subscription)
}

/**
 * Passes the first click in each second and drops the rest.
 */
fun View.throttleClicks(): Observable<Unit> = throttledClicks()

/**
 * The extension above compiles to a static throttleClicks(View) in the same file class, so this
 * function needs a different JVM name to avoid a signature clash.
 */
@JvmName("throttleClicksOf")
fun throttleClicks(view: View): Observable<Unit> = view.throttledClicks()

fun View.focusAndShowKeyboard() = focusViewAndShowKeyboard()

fun View.hideKeyboard(context: Context) = hideViewKeyboard(context)

fun Editable.textOrNull(): String? = editableTextOrNull()

/**
 * Every whitespace character is removed, interior ones too, so "a b\tc" becomes "abc".
 */
fun String.removeWhitespace(): String = filterNot { it.isWhitespace() }

/*
 * Kotlin extension helpers for bags, views, scenes and text fields. Several functions are aliases
 * that run the same call. afterTextChanged reports each edit's new text together with the range
 * that changed. enforceMultiByteCharacters adds an input filter that maps typed characters to
 * their NFKC forms.
 */
package extensions

import android.app.Activity
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import androidx.transition.Scene
import androidx.transition.Transition
import app.sessions.ui.addIfNotNull as addToBag
import app.sessions.ui.showWithListener as showSceneWithListener
import app.sessions.ui.throttledClicks as throttledViewClicks
import disposables.DisposableBag
import disposables.DisposableItem
import io.reactivex.Observable
import java.text.Normalizer

fun DisposableBag.addIfNotNull(subscription: DisposableItem?) = addToBag(subscription)

fun DisposableBag.addDisposable(subscription: DisposableItem?) = addToBag(subscription)

fun View.throttledClicks(): Observable<Unit> = throttledViewClicks()

fun View.clicksThrottled(): Observable<Unit> = throttledViewClicks()

fun Scene.showWithListener(activity: Activity?, transitionResId: Int?, listener: Transition.TransitionListener? = null) =
    showSceneWithListener(activity, transitionResId, listener)

fun Scene.transitionTo(activity: Activity?, transitionResId: Int?) = showSceneWithListener(activity, transitionResId)

/**
 * Called after each change with the new text and the start, before and count of the change.
 */
fun EditText.afterTextChanged(listener: (text: String?, start: Int, before: Int, count: Int) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        // These fields carry values from onTextChanged to afterTextChanged, since only
        // onTextChanged receives the range. For example, typing "a" after "hi" gives start 2,
        // before 0, count 1.
        private var start = 0
        private var before = 0
        private var count = 0

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            this.start = start
            this.before = before
            this.count = count
        }

        override fun afterTextChanged(s: Editable?) {
            // A null Editable is passed on as null text.
            listener(s?.toString(), start, before, count)
        }
    })
}

/**
 * Full-width (multi-byte) characters typed into the field are turned into their plain forms, e.g.
 * "１２３" into "123".
 */
fun enforceMultiByteCharacters(editText: EditText) {
    // Added after the existing filters, so filters already set, such as a length limit, are kept.
    editText.filters = editText.filters + InputFilter { source, start, end, _, _, _ ->
        val typed = source.subSequence(start, end).toString()
        // NFKC maps compatibility characters, such as full-width letters, to their plain forms.
        // Returning null accepts the input unchanged.
        val plain = Normalizer.normalize(typed, Normalizer.Form.NFKC)
        if (plain == typed) null else plain
    }
}

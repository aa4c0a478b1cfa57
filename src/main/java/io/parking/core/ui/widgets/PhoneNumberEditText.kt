package io.parking.core.ui.widgets

import android.content.Context
import android.graphics.Canvas
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.PhoneNumberFormattingTextWatcher
import android.telephony.PhoneNumberUtils
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import analytics.AnalyticsLogger

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.os.bundleOf
import androidx.core.widget.TextViewCompat

import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.passportparking.mobile.parkwhiteplains.R

import java.util.Locale

import kotlin.concurrent.thread


/**
 * Custom EditText that implements a phone number input field with country code prefix support.
 * Features:
 * - Automatic phone number formatting
 * - Filtering of characters that do not belong in a phone number
 * - Dynamic hints based on country code
 * - Country calling code prefix display
 *
 * Example usage:
 * ```kotlin
 * val phoneInput = PhoneNumberEditText(context, attrs).apply {
 *     iso = "US"
 *     customHint = "Enter your phone number"
 * }
 * ```
 */
class PhoneNumberEditText(context: Context, attrs: AttributeSet) : AppCompatEditText(context, attrs) {

    private var textColor: Int = 0

    private var prefix: kotlin.String = ""

    private var phoneWatcher: PhoneNumberFormattingTextWatcher

    /**
     * Sets a custom hint for the input field.
     * When set, overrides the default country-specific hint.
     */
    var customHint: kotlin.String? = null
        set(value) {
            field = value
            reformat()
        }

    /**
     * Sets the ISO country code (e.g., "US", "GB") for formatting purposes.
     * Triggers reformatting when changed.
     */
    var iso: kotlin.String = ""
        set(value) {
            field = value
            reformat()
        }

    /**
     * Prefix text shown before the country calling code.
     * Read from the view's XML attributes.
     */
    var prePreFix: kotlin.String = ""

    /**
     * Padding in pixels to add after the prefix text.
     */
    private var postPrefixPadding = 0


    /**
     * Input filter for phone number characters.
     * Allows digits and common separators (spaces, hyphens, parentheses).
     * Removes any other characters.
     */
    private val filterPhoneChars = InputFilter { source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int ->
        "[^0-9()\\s-]".toRegex().replace(source, "")
    }

    /**
     * Recalculates padding based on the prefix text width to ensure
     * proper alignment of text input.
     */
    private fun updatePrefixPadding() {
        // Prefix width sets the left padding so typed digits start after the drawn prefix. For
        // example, glyph widths of 12 and 10 px for "+1" plus a postPrefixPadding of 8 give a left
        // padding of 30.
        val widths = FloatArray(prefix.length)
        paint.getTextWidths(prefix, widths)
        val left = widths.sum().toInt() + postPrefixPadding
        setPadding(left, paddingTop, paddingRight, paddingBottom)
    }

    /**
     * Initialize the EditText with input filters and configuration.
     */
    init {
        setInputType(InputType.TYPE_CLASS_PHONE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
        // Appends to any filters already set instead of replacing them. This depends on
        // filterPhoneChars being declared above the init block; otherwise it would still be null
        // here.
        filters = filters + filterPhoneChars

        // Enable phone autofill if supported
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The national-number hint of androidx.autofill's HintConstants.
            setAutofillHints("phoneNational")
        }

        prefix = ""
        prePreFix = ""
        textColor = textColors.defaultColor
        // Must be assigned before setPostPrefixPadding below, because that calls reformat(), which
        // removes this watcher and replaces it with one for iso.
        phoneWatcher = PhoneNumberFormattingTextWatcher(Locale.getDefault().country)

        context.theme.obtainStyledAttributes(attrs, R.styleable.PhoneNumberEditText, 0, 0).apply {
            try {
                // Index 1 is the prefix text, 0 the post-prefix padding and 2 the text color, in
                // the order of R.styleable.PhoneNumberEditText.
                prePreFix = getString(1) ?: prePreFix
                // This runs reformat() during construction, while iso is still empty and textColor
                // is not yet read from XML.
                setPostPrefixPadding(getDimensionPixelSize(0, 0))

                // Obtain the text color from xml.
                textColor = getColor(2, textColors.defaultColor)
            } finally {
                recycle()
            }
        }
    }

    /**
     * Builds the hint on a background thread and delivers it on the UI thread.
     */
    private fun loadHint(userISO: kotlin.String, phone: kotlin.String?, loadedHint: (kotlin.String?) -> Unit) {
        // PhoneNumberUtil lookups run off the UI thread. The result is delivered through the main
        // looper.
        thread {

            // getExampleNumber returns null for a region it has no data for, so the resource
            // region falls back to US.
            var countryCode = PhoneNumberUtil.getInstance().getExampleNumber(resources.getString(R.string.phone_default_locale))
            if (countryCode == null)
                countryCode = PhoneNumberUtil.getInstance().getExampleNumber("US")

            AnalyticsLogger(context).logEvent(
                EVENT_HINT_UPDATE, bundleOf(
                    KEY_USER_ISO to userISO,
                    "phone_default_locale from resources" to resources.getString(R.string.phone_default_locale)
                )
            )

            // A non-null custom hint is shown formatted for iso. Otherwise the example number for
            // userISO is used when one exists, else the default-locale one. formatNumber can
            // return null, which leaves no hint.
            val hint = if (phone != null) {
                PhoneNumberUtils.formatNumber(phone, iso)
            } else {
                PhoneNumberUtil.getInstance().getExampleNumber(userISO)?.let { countryCode = it }
                PhoneNumberUtils.formatNumber(countryCode?.nationalNumber.toString(), iso)
            }

            Handler(Looper.getMainLooper()).post {
                loadedHint(hint)
            }
        }
    }

    val views: MutableMap<Int, View> = mutableMapOf()

    /**
     * getCountryCodeForRegion returns 0 for an unknown region, which gives a null prefix. For
     * example, "GB" with prePreFix "+" gives "+44".
     */
    fun fetchPrefix(countryISO: kotlin.String, onComplete: (kotlin.String?) -> Unit) = loadCountryIndex(countryISO) { index ->
        onComplete(index?.takeIf { index != 0 }?.let { "$prePreFix$it" })
    }

    /**
     * Looks up the country calling code on a background thread and delivers it on the UI thread.
     */
    fun loadCountryIndex(countryISO: kotlin.String, onComplete: (Int) -> Unit) {
        thread {
            val index = PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryISO)

            Handler(Looper.getMainLooper()).post {
                onComplete(index)
            }
        }
    }

    /**
     * Joins the calling code with the text left after stripping separators, with no plus sign. For
     * example, iso "US" and "(914) 555-0100" give "19145550100".
     */
    fun fetchFormattedNumber(onComplete: (kotlin.String?) -> Unit) = loadCountryIndex(iso) { index ->
        val text = PhoneNumberUtils.stripSeparators(text.toString())
        onComplete("$index$text")
    }

    fun deliverText(onComplete: (kotlin.String?) -> Unit) = onComplete(text.toString())

    /**
     * Checks whether both the entered text and the custom hint are present but blank.
     * @return true if both are non-null and blank, false otherwise
     */
    fun hasNoNumber(): Boolean {
        return text?.isBlank() == true && customHint?.isBlank() == true
    }

    /**
     * Adds focus change listeners to update label styles when the EditText gains/loses focus.
     * @param phoneNumberLabel Label for the phone number field
     * @param countryLabel Label for the country selection
     */
    fun bindFocusLabels (phoneNumberLabel: TextView, countryLabel: TextView) {
        setOnFocusChangeListener { view, hasFocus ->
            applyFocusStyle(phoneNumberLabel, countryLabel, view, hasFocus)
        }
    }

    /**
     * Reformats the current text when country or custom hint changes.
     * Updates phone number formatter and reapplies the current number.
     */
    fun reformat() {
        // The old watcher is detached while setText runs so it does not act on the programmatic
        // text; a watcher for the new iso is attached afterwards.
        removeTextChangedListener(phoneWatcher)
        phoneWatcher = PhoneNumberFormattingTextWatcher(iso)

        text?.let {
            val result = PhoneNumberUtils.formatNumber(PhoneNumberUtils.stripSeparators(it.toString()), iso)
            if (result != null) setText(result)
            // Puts the cursor at the end of the reformatted text, but only when formatNumber
            // returned a result.
            if (result != null) setSelection(result.length)
        }

        addTextChangedListener(phoneWatcher)
        loadHint(iso, customHint) { h -> hint = h }

        // The calling-code prefix is drawn only while no custom hint is set. Both the hint and the
        // prefix arrive later on the UI thread.
        fetchPrefix(iso) { pr -> setPrefix(if (customHint == null && pr != null) pr else "") }

        invalidate()
    }

    /**
     * Custom drawing to show the prefix text before the input.
     * Handles color and positioning of the prefix text.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // super.onDraw has already drawn the input text, so this color applies only to the prefix.
        paint.color = textColor
        // Drawn at x = -1, inside the left padding, on the same baseline as the input text.
        canvas.drawText(prefix, -1f, baseline.toFloat(), paint)
        // Padding follows the prefix drawn in this pass, so a changed prefix moves the text from
        // the next layout on.
        updatePrefixPadding()
    }

    /**
     * Sets the prefix text drawn before the input.
     * @param prefix The prefix text to display (typically country code)
     */
    private fun setPrefix(prefix: kotlin.String) {
        this.prefix = prefix
    }

    /**
     * Sets padding after the prefix text.
     * @param postPrefixPadding Padding in pixels
     */
    private fun setPostPrefixPadding(postPrefixPadding: Int) {
        this.postPrefixPadding = postPrefixPadding
        reformat()
    }

    /**
     * Updates label styles based on focus state.
     * Applies selected/unselected styles from resources.
     *
     * @param phoneNumberLabel Label for phone number field
     * @param countryLabel Label for country selection
     * @param view The triggering view
     * @param hasFocus Whether the view has gained focus
     */
    private fun applyFocusStyle(phoneNumberLabel: TextView, countryLabel: TextView, view: View, hasFocus: Boolean) {
        if (hasFocus) {
            TextViewCompat.setTextAppearance(phoneNumberLabel, R.style.CustomSelectedCaptions)
            TextViewCompat.setTextAppearance(countryLabel, R.style.CustomSelectedCaptions)
        } else {
            TextViewCompat.setTextAppearance(phoneNumberLabel, R.style.CustomDeselectedCaptions)
            TextViewCompat.setTextAppearance(countryLabel, R.style.CustomDeselectedCaptions)
        }
    }

    companion object {
        private const val EVENT_HINT_UPDATE = "default_phone_number_hint"
        private const val KEY_USER_ISO = "userISO"
    }
}

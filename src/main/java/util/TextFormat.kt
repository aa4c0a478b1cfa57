/*
 * Text helpers: capitalizing a string's first character, and building a note with a bold label.
 */
package util

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import java.util.Locale

/**
 * Only a lowercase first character changes, title-cased in the default locale: "élan" becomes
 * "Élan", while "1st" and "" are returned unchanged.
 */
fun String.capitalizeFirst(): String =
    replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }

/**
 * The label in bold, followed by the note.
 */
fun formatNote(label: String, note: String): CharSequence {
    val builder = SpannableStringBuilder(label)
    // Bold covers only the label's characters; EXCLUSIVE_EXCLUSIVE keeps the appended space and
    // note from taking it on.
    builder.setSpan(StyleSpan(Typeface.BOLD), 0, label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    return builder.append(' ').append(note)
}

/*
 * Top-level shortcut to FlagUtils.getFlagDrawable, with the same null results.
 */
package app.helpers

import android.content.Context
import android.graphics.drawable.Drawable
import app.flags.FlagUtils

fun getFlagDrawable(context: Context, iso: String?): Drawable? = FlagUtils.getFlagDrawable(context, iso)

/*
 * Email check as a String extension that hands the string to CurrencyFormatter.isValidEmail.
 */
package app.utils

import app.currency.CurrencyFormatter

fun String.isValidEmail(): Boolean = CurrencyFormatter.isValidEmail(this)

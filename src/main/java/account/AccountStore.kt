/*
 * Reads and writes account flags and keys in the given SharedPreferences, each under its own key
 * from the companion object. Every setter uses apply, so the new value is visible to reads at once
 * while the disk write finishes in the background. notifications() reads and clears the pending
 * texts in one call, so a second call returns an empty list unless the key is written again.
 */
package account

import android.content.SharedPreferences

/**
 * Account values kept in shared preferences.
 */
class AccountStore(private val preferences: SharedPreferences) {

    /**
     * Defaults to true when the key has never been written.
     */
    var isWalletAutoSelect: Boolean
        get() = preferences.getBoolean(KEY_WALLET_AUTO_SELECT, true)
        set(value) = preferences.edit().putBoolean(KEY_WALLET_AUTO_SELECT, value).apply()

    /**
     * Whether the selected payment is the empty placeholder.
     */
    var isWalletEmpty: Boolean
        get() = preferences.getBoolean(KEY_EMPTY_PAYMENT, false)
        set(value) = preferences.edit().putBoolean(KEY_EMPTY_PAYMENT, value).apply()

    fun setEmptyPaymentSelected(selected: Boolean) {
        isWalletEmpty = selected
    }

    /**
     * Null until saveCardKey has stored a key.
     */
    fun getCardKey(): String? = preferences.getString(KEY_CARD, null)

    fun saveCardKey(key: String) = preferences.edit().putString(KEY_CARD, key).apply()

    fun setAccountKey(key: String) = preferences.edit().putString(KEY_ACCOUNT, key).apply()

    fun setAcceptedDocuments(accepted: Boolean) = preferences.edit().putBoolean(KEY_ACCEPTED_DOCUMENTS, accepted).apply()

    fun hasAcceptedDocuments(): Boolean = preferences.getBoolean(KEY_ACCEPTED_DOCUMENTS, false)

    /**
     * The pending notification texts, oldest first; they are removed from the store.
     */
    fun notifications(): List<String> {
        // A missing key returns an empty list without editing the store.
        val pending = preferences.getString(KEY_NOTIFICATIONS, null) ?: return emptyList()
        preferences.edit().remove(KEY_NOTIFICATIONS).apply()
        // Empty pieces are dropped, so leading, trailing or doubled separators add no entries; a
        // value of "a", SEPARATOR, SEPARATOR, "b" gives [a, b].
        return pending.split(SEPARATOR).filter { it.isNotEmpty() }
    }

    private companion object {
        const val KEY_WALLET_AUTO_SELECT = "walletAutoSelect"
        const val KEY_EMPTY_PAYMENT = "emptyPaymentSelected"
        const val KEY_CARD = "cardKey"
        const val KEY_ACCOUNT = "accountKey"
        const val KEY_ACCEPTED_DOCUMENTS = "acceptedDocuments"
        const val KEY_NOTIFICATIONS = "pendingNotifications"
        const val SEPARATOR = "\u001e"
    }
}

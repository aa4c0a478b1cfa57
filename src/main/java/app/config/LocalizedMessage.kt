/*
 * Holds one locale's title and message as filled in by Gson, with value equality over all three
 * strings so equal copies also hash alike.
 */
package app.config

import com.google.gson.annotations.SerializedName

/**
 * DTO to hold a localized message.
 */
class LocalizedMessage {

    /**
     * [Locale] identifier.
     */
    @SerializedName("localeIdentifier")
    lateinit var localeIdentifier: String

    /**
     * Localized title as text.
     */
    @SerializedName("localizedTitle")
    lateinit var localizedTitle: String

    /**
     * Localized message as text.
     */
    @SerializedName("localizedMessage")
    lateinit var localizedMessage: String

    /**
     * Reading a lateinit field that the JSON left unset throws, so toString, equals and hashCode
     * all need every field populated.
     */
    override fun toString(): String {
        return "LocalizedMessage(localeIdentifier=$localeIdentifier, title=$localizedTitle, message=$localizedMessage)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LocalizedMessage) return false
        if (localeIdentifier != other.localeIdentifier) return false
        if (localizedTitle != other.localizedTitle) return false
        if (localizedMessage != other.localizedMessage) return false

        return true
    }

    override fun hashCode(): Int {
        // The usual 31-multiplier mix over the same three fields keeps hashCode consistent with
        // equals.
        var result = localeIdentifier.hashCode()
        result = 31 * result + localizedTitle.hashCode()
        result = 31 * result + localizedMessage.hashCode()
        return result
    }
}

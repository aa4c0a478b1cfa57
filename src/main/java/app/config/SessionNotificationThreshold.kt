/*
 * Pairs a session length with the notification offset the JSON gives for it.
 */
package app.config

import com.google.gson.annotations.SerializedName

data class SessionNotificationThreshold(
    @SerializedName("session") val sessionLength: Long,
    @SerializedName("notification") val notificationOffset: Long
)

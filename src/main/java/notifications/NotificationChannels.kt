package notifications

/**
 * Notification channel ids are decimal numbers counted up from [FIRST_CHANNEL_ID].
 */
object NotificationChannels {
    const val FIRST_CHANNEL_ID = 303303

    private var nextChannelId = FIRST_CHANNEL_ID

    /**
     * Hands out the id for a new channel.
     */
    fun nextChannelId(): String = (nextChannelId++).toString()

    /**
     * The id the next channel will get, so every id in use is below it.
     */
    fun channelCount(): Int = nextChannelId
}

/*
 * Turns zone notifications into styled banner messages and passes them to the fragment's show
 * call. Blank messages are dropped first. With combineMessages set and more than one message left,
 * they are joined into a single entry. Each remaining text is stripped of HTML and wrapped in an
 * ErrorMessages whose colour and icon follow the chosen mode. Its info tap opens the currently
 * selected zone's details and dismisses the banner.
 */
package app.zone

import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.zone.Notification
import parking.reducer.CreateSessionViewModel
import parking.reducer.EntryFragment
import app.session.ui.showZoneInfo
import app.error.ErrorMessages
import androidx.core.text.HtmlCompat

/**
 * Show list of notifications
 */
fun EntryFragment.showNotifications(notifications: List<Notification>,
                            notificationType: EntryFragment.NotificationMode = EntryFragment.NotificationMode.DEFAULT,
                            combineMessages: Boolean = false) {

    // Blank messages are removed before anything else, so they neither count toward the size check
    // nor add an empty line when joining.
    val errCorrected = notifications.filter { it.message.isNotEmpty() }
            .let {
                // Joining happens only when asked and when at least two messages survive; a single
                // message or an empty list passes through unchanged.
                if ( combineMessages && it.size > 1) {
                    var message: String = ""
                    // Builds the joined text by accumulation, and the empty-string check keeps a
                    // leading separator off, so messages A, B and C become A<br>B<br>C.
                    it.map { notification ->
                        message =
                                if (message == "")
                                    "$message${notification.message}"
                                else
                                    "$message<br>${notification.message}"
                    }
                    // Only the first notification is kept; it carries the combined text
                    val notificationList = it.slice(0..0)
                    // The assignment writes into the first Notification object itself, since slice
                    // copies the list but not its elements.
                    notificationList[0].message = message
                    notificationList
                }  else {
                    it
                }

            }.map {
                // Parsing as HTML turns the <br> separators into line breaks and drops any markup,
                // leaving plain text for the banner.
                val text = HtmlCompat.fromHtml(it.message, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
                // WARNING and ERROR share the warning icon and differ only in text colour; DEFAULT
                // uses the success colour and the info icon.
                when(notificationType) {
                    // The zone is read from the view model when the info icon is tapped, not when
                    // the banner is built, so it reflects the selection at that moment; a null
                    // state value gives a null zone.
                    EntryFragment.NotificationMode.WARNING -> ErrorMessages(
                        message = text,
                        bodyBgcolor = R.drawable.notification_background_primary,
                        bodyTxtColor = R.color.warn,
                        infoIcon = R.drawable.ic_warning,
                        infoClick = { view ->
                            val zone = (viewModel.viewStateLiveData.value as CreateSessionViewModel.ViewState?)?.selectedZone
                                showZoneInfo(zone)
                            view.exit()
                        },
                        closeTxtColor = R.color.onAccent)
                    EntryFragment.NotificationMode.DEFAULT ->
                        ErrorMessages(
                            message = text,
                            bodyBgcolor = R.drawable.notification_background_primary,
                            bodyTxtColor = R.color.success,
                            infoIcon = R.drawable.ic_info_black_24dp,
                            infoClick = { view ->
                                val zone =
                                    (viewModel.viewStateLiveData.value as CreateSessionViewModel.ViewState?)?.selectedZone
                                showZoneInfo(zone)
                                view.exit()
                            },
                            closeTxtColor = R.color.onAccent)
                    EntryFragment.NotificationMode.ERROR ->
                        ErrorMessages(
                            message = text,
                            bodyBgcolor = R.drawable.notification_background_primary,
                            bodyTxtColor = R.color.error,
                            infoIcon = R.drawable.ic_warning,
                            infoClick = { view ->
                                val zone = (viewModel.viewStateLiveData.value as CreateSessionViewModel.ViewState?)?.selectedZone
                                showZoneInfo(zone)
                                view.exit()
                            },
                            closeTxtColor = R.color.onAccent)
                }
            }

    // The list is spread into the vararg show call, so all banners go out in one call in their
    // original order.
    show(*errCorrected.toTypedArray())
}

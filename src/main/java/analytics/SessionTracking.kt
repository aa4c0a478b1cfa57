package analytics

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import io.parking.core.data.Resource
import io.parking.core.data.session.Session

/**
 * Logs a created or extended parking session as a purchase.
 */
fun AnalyticsTracker.trackSession(session: Session) {
    logEvent(FirebaseAnalytics.Event.PURCHASE, Bundle().apply {
        putString(FirebaseAnalytics.Param.TRANSACTION_ID, session.id.toString())
        putDouble(FirebaseAnalytics.Param.VALUE, session.total.toDouble())
        putString(FirebaseAnalytics.Param.CURRENCY, session.currency)
    })
}

/**
 * Logs a failed request under the event name, with its error code and message.
 */
fun AnalyticsTracker.trackError(event: String, resource: Resource<*>?) {
    logEvent(event, Bundle().apply {
        resource?.error?.code?.let { putInt("error_code", it) }
        resource?.message?.let { putString("error_message", it) }
    })
}

package tracking

import analytics.AnalyticsTracker
import analytics.trackError
import analytics.trackSession
import io.parking.core.data.Resource
import io.parking.core.data.session.Session
import io.parking.core.data.session.Transaction

/**
 * Logs the transaction that completed the session as a purchase.
 */
@Suppress("UNUSED_PARAMETER")
fun AnalyticsTracker.logTransaction(session: Session, transaction: Transaction) = trackSession(session)

fun AnalyticsTracker.logError(event: String, resource: Resource<*>?) = trackError(event, resource)

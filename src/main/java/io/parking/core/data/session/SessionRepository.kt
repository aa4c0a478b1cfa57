/*
 * Serves parking sessions in two ways. Reads use NetworkBoundResource, showing SessionDao rows
 * while always fetching from SessionService and saving the answer. Starting, extending, stopping
 * and validating use NetworkUnboundResource and save the returned session into the same table.
 * getAll and getExpired replace the whole table, while the active list only inserts over it.
 * getRecentZones reads only the stored rows, so it depends on a session load having succeeded
 * first.
 */
package io.parking.core.data.session

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.google.gson.annotations.SerializedName
import io.parking.core.data.AppExecutors
import io.parking.core.data.NetworkBoundResource
import io.parking.core.data.NetworkUnboundResource
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.quote.Quote
import io.parking.core.data.session.SessionService.ExtendSessionBody
import io.parking.core.data.session.SessionService.ExtensionPayment
import io.parking.core.data.session.SessionService.StartSessionBody
import io.parking.core.data.session.SessionService.StopResponse
import io.parking.core.data.wallet.WalletPurchaseData
import io.parking.core.data.zone.Zone
import org.threeten.bp.OffsetDateTime

/**
 * Parking sessions, cached in the sessions table. Lists are always refreshed from the server; the
 * stored rows show meanwhile and when offline.
 */
class SessionRepository(
    private val appExecutors: AppExecutors,
    private val sessionService: SessionService,
    private val sessionDao: SessionDao
) {

    /**
     * How a session is paid. paymentType is "credit_card", "wallet", "paypal", "googlepay" or
     * "offer"; paymentMethodId names the card, wallet or PayPal account, token carries a Google
     * Pay or card vault token, and walletItem describes a wallet bought with the payment.
     */
    data class PaymentData(
        @SerializedName("payment_type") val paymentType: String,
        @SerializedName("payment_method_id") val paymentMethodId: Long? = null,
        val token: String? = null,
        @SerializedName("wallet") val walletItem: WalletPurchaseData? = null
    )

    fun get(sessionId: Long): LiveData<Resource<Session>> {
        return object : NetworkBoundResource<Session, Session>(appExecutors) {
            override fun saveCallResult(item: Session) = sessionDao.save(item)

            override fun shouldFetch(data: Session?): Boolean = true

            override fun loadFromDb(): LiveData<Session> = sessionDao.getSession(sessionId)

            override fun createCall(): LiveData<ApiResponse<Session>> = sessionService.getSession(sessionId)
        }.asLiveData()
    }

    /**
     * Every session of the user, newest first. The stored rows are replaced by the server's list.
     */
    fun getAll(): LiveData<Resource<List<Session>>> {
        return object : NetworkBoundResource<List<Session>, List<Session>>(appExecutors) {
            override fun saveCallResult(item: List<Session>) {
                // Deleting first drops sessions the server no longer returns; inserting alone
                // would keep them.
                sessionDao.deleteSessions()
                sessionDao.insert(*item.toTypedArray())
            }

            override fun shouldFetch(data: List<Session>?): Boolean = true

            override fun loadFromDb(): LiveData<List<Session>> = sessionDao.getSessions()

            override fun createCall(): LiveData<ApiResponse<List<Session>>> = sessionService.getSessions()
        }.asLiveData()
    }

    /**
     * Sessions that have not ended yet.
     */
    fun getActiveSessionsAsLiveData(): LiveData<Resource<List<Session>>> {
        return object : NetworkBoundResource<List<Session>, List<Session>>(appExecutors) {
            override fun saveCallResult(item: List<Session>) {
                // Nothing is deleted here: the active list is partial, and clearing the table
                // would lose ended sessions that getAll stored.
                sessionDao.insert(*item.toTypedArray())
            }

            override fun shouldFetch(data: List<Session>?): Boolean = true

            /**
             * OffsetDateTime.now() is evaluated once, when loadFromDb runs, so the rows are
             * filtered against that moment and not against a clock that moves on.
             */
            override fun loadFromDb(): LiveData<List<Session>> = sessionDao.getActiveSessions(OffsetDateTime.now())

            override fun createCall(): LiveData<ApiResponse<List<Session>>> = sessionService.getSessions(active = true)
        }.asLiveData()
    }

    /**
     * Ended sessions, for the history.
     */
    fun getExpired(): LiveData<Resource<List<Session>>> {
        return object : NetworkBoundResource<List<Session>, List<Session>>(appExecutors) {
            override fun saveCallResult(item: List<Session>) {
                // Like getAll, it clears the table and stores the full list, because the call asks
                // for every session. getExpiredSessions then picks the ended ones from the table.
                sessionDao.deleteSessions()
                sessionDao.insert(*item.toTypedArray())
            }

            override fun shouldFetch(data: List<Session>?): Boolean = true

            override fun loadFromDb(): LiveData<List<Session>> = sessionDao.getExpiredSessions()

            override fun createCall(): LiveData<ApiResponse<List<Session>>> = sessionService.getSessions()
        }.asLiveData()
    }

    /**
     * The zones of the stored sessions, most recent first, each once. Follows [sessions]: loading
     * and errors pass through, a success reads the stored sessions.
     */
    fun getRecentZones(sessions: Resource<*>?): LiveData<Resource<List<Zone>>> {
        val result = MediatorLiveData<Resource<List<Zone>>>()
        // A null resource has a null status and falls through to loading.
        when (sessions?.status) {
            Status.SUCCESS -> {
                // Reads the table rather than sessions.data, so the zones come from whatever the
                // load saved.
                val stored = sessionDao.getSessions()
                result.addSource(stored) { list ->
                    result.value = Resource.success(list.orEmpty().map { it.zone }.distinctBy { it.id })
                }
            }
            // Reaching ERROR means sessions is non-null; its message and error are passed on with
            // no data.
            Status.ERROR -> result.value = Resource.error(sessions.message, null, sessions.error)
            else -> result.value = Resource.loading(null)
        }
        return result
    }

    /**
     * The three overloads differ only in what they add to StartSessionBody: nothing, a payment, or
     * a validation code. Coordinates are passed by name, so the lng-first parameter order does not
     * matter.
     */
    fun startSession(quote: Quote, lng: Double?, lat: Double?): LiveData<Resource<Session>> =
        start(StartSessionBody(quoteId = quote.id, lat = lat, lng = lng))

    fun startSession(quote: Quote, payment: PaymentData?, lng: Double?, lat: Double?): LiveData<Resource<Session>> =
        start(StartSessionBody(quoteId = quote.id, payment = payment, lat = lat, lng = lng))

    fun startSession(quote: Quote, validationCode: String, lng: Double?, lat: Double?): LiveData<Resource<Session>> =
        start(StartSessionBody(quoteId = quote.id, validationCode = validationCode, lat = lat, lng = lng))

    /**
     * The returned session is saved, so the rows read by get and by the session lists include it.
     */
    private fun start(body: StartSessionBody): LiveData<Resource<Session>> {
        return object : NetworkUnboundResource<Session>(appExecutors) {
            override fun createCall(): LiveData<ApiResponse<Session>> = sessionService.startSession(body)

            override fun saveCallResult(body: Session?) {
                body?.let { sessionDao.save(it) }
            }
        }.asLiveData()
    }

    /**
     * quoteId names the priced extension, as requested from QuoteRepository with a sessionId. A
     * null extension sends no payment.
     */
    fun extendSession(sessionId: Long, quoteId: Long, extension: ExtensionPayment?): LiveData<Resource<Session>> {
        return object : NetworkUnboundResource<Session>(appExecutors) {
            override fun createCall(): LiveData<ApiResponse<Session>> =
                sessionService.extendSession(sessionId, ExtendSessionBody(quoteId, extension))

            override fun saveCallResult(body: Session?) {
                body?.let { sessionDao.save(it) }
            }
        }.asLiveData()
    }

    fun stopParking(sessionId: Long): LiveData<Resource<StopResponse>> {
        return object : NetworkUnboundResource<StopResponse>(appExecutors) {
            override fun createCall(): LiveData<ApiResponse<StopResponse>> = sessionService.stopSession(sessionId)

            override fun saveCallResult(body: StopResponse?) {
                // Only the session inside StopResponse is stored; the rest of the response reaches
                // the caller alone.
                body?.let { sessionDao.save(it.session) }
            }
        }.asLiveData()
    }

    /**
     * Nothing is stored, and the body is typed Any.
     */
    fun sendReceipts(sessionId: Long): LiveData<Resource<Any>> {
        return object : NetworkUnboundResource<Any>(appExecutors) {
            override fun createCall(): LiveData<ApiResponse<Any>> = sessionService.sendReceipts(sessionId)
        }.asLiveData()
    }
}

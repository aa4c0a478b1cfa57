package io.parking.core.data.quote

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import io.parking.core.data.AppExecutors
import io.parking.core.data.NetworkUnboundResource
import io.parking.core.data.Resource
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.quote.QuoteService.QuoteRequest
import io.parking.core.data.quote.QuoteService.ValidationBody
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionDao
import org.threeten.bp.OffsetDateTime

/**
 * Quotes live on the server only. The quotes handed out are kept in memory by id, so screens that
 * get a quote id can show it at once.
 */
class QuoteRepository(
    private val appExecutors: AppExecutors,
    private val quoteService: QuoteService,
    private val sessionDao: SessionDao
) {
    private val quotes = java.util.concurrent.ConcurrentHashMap<Long, Quote>()

    fun requestQuote(
        rateCreatedAt: OffsetDateTime?,
        duration: Long? = null,
        zoneId: Long? = null,
        vehicleId: Long? = null,
        spaceId: Long? = null,
        sessionId: Long? = null,
        userId: Long? = null,
        calculationOption: CalculationOption? = null
    ): LiveData<Resource<Quote>> {
        val request = QuoteRequest(rateCreatedAt, duration, zoneId, vehicleId, spaceId, sessionId, userId, calculationOption)
        return object : NetworkUnboundResource<Quote>(appExecutors) {
            override fun createCall(): LiveData<ApiResponse<Quote>> = quoteService.requestQuote(request)

            override fun saveCallResult(body: Quote?) {
                body?.let { quotes[it.id] = it }
            }
        }.asLiveData()
    }

    /**
     * The quote with this id: the kept one at once when there is one, then the server's. Emits
     * nothing for a quote that cannot be loaded, so the value is never null; T lets callers hold it
     * as LiveData<Quote> or LiveData<Quote?>.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Quote?> getQuote(quoteId: Long): LiveData<T> {
        val result = MediatorLiveData<Quote>()
        quotes[quoteId]?.let { result.value = it }
        val source = object : NetworkUnboundResource<Quote>(appExecutors) {
            override fun createCall(): LiveData<ApiResponse<Quote>> = quoteService.getQuote(quoteId)

            override fun saveCallResult(body: Quote?) {
                body?.let { quotes[it.id] = it }
            }
        }.asLiveData()
        result.addSource(source) { resource ->
            resource?.data?.let { if (result.value != it) result.value = it }
        }
        return result as LiveData<T>
    }

    fun addValidationCode(quoteId: Long, code: String): LiveData<Resource<Quote>> {
        return object : NetworkUnboundResource<Quote>(appExecutors) {
            override fun createCall(): LiveData<ApiResponse<Quote>> =
                quoteService.addValidationCode(quoteId, ValidationBody(code))

            override fun saveCallResult(body: Quote?) {
                body?.let { quotes[it.id] = it }
            }
        }.asLiveData()
    }

    fun addValidationCodeToActiveSession(sessionId: Long, code: String): LiveData<Resource<Session>> {
        return object : NetworkUnboundResource<Session>(appExecutors) {
            override fun createCall(): LiveData<ApiResponse<Session>> =
                quoteService.addValidationCodeToSession(sessionId, ValidationBody(code))

            override fun saveCallResult(body: Session?) {
                body?.let { sessionDao.save(it) }
            }
        }.asLiveData()
    }
}

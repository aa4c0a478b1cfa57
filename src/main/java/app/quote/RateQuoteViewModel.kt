/*
 * Holds a rate-and-quote screen's state in LiveData holders for duration, parking fee, rate,
 * shortcut and session id, plus plain fields for custom text and a quote. Setters post values, and
 * getters return the same mutable holders. Setting the session id makes the session holder load
 * that session from the repository. Rates and settings come straight from their repositories, and
 * loadQuote builds a request from the current rate, duration and session id.
 */
package app.quote

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map

import app.preferences.AppSettings
import app.preferences.OperatorLoginPreferenceUtil
import app.preferences.SettingsRepository

import io.parking.core.data.AbsentLiveData
import io.parking.core.data.Resource
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.rate.Rate
import io.parking.core.data.rate.RateRepository
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionRepository

class RateQuoteViewModel(
    private val rateRepository: RateRepository,
    private val quoteRepository: QuoteRepository,
    private val sessionRepository: SessionRepository,
    private val settingsRepository: SettingsRepository,
    private val preferences: OperatorLoginPreferenceUtil
) : ViewModel() {

    /**
     * Written only through postValue, so a read of value right after a setter can still see the
     * previous duration until the main thread applies the post.
     */
    private val duration: MutableLiveData<Long> = MutableLiveData()
    private val parkingFee: MutableLiveData<Float> = MutableLiveData()
    private val rate: MutableLiveData<Resource<Rate>> = MutableLiveData()
    private val shortcut: MutableLiveData<Rate.Shortcut> = MutableLiveData()

    private val sessionId: MutableLiveData<Long> = MutableLiveData()
    /**
     * Plain field, not LiveData: changes notify no observer, and only getDisplayText reads it.
     */
    private var customText: String? = null

    private var quote: Quote? = null

    /**
     * The [Session] loaded for the current [sessionId].
     */
    private val session = sessionId.switchMap { sessionId ->
        sessionRepository.get(sessionId).map { resource -> resource.data }
    }

    fun setDuration(duration: Long) {
        this.duration.postValue(duration)
    }

    fun setParkingFee(parkingFee: Float) {
        this.parkingFee.postValue(parkingFee)
    }

    fun setCustomText(customText: String?) {
        this.customText = customText
    }

    fun setRate(newRate: Resource<Rate>) {
        this.rate.postValue(newRate)
    }

    fun getDuration(): MutableLiveData<Long> {
        return duration
    }

    fun getParkingFee(): MutableLiveData<Float> {
        return parkingFee
    }

    fun loadLegacyRate(sessionId: Long): LiveData<Resource<Rate>> {
        return rateRepository
            .getLegacyRateForSession(sessionId)
            .map {
                it
            }
    }

    /**
     * Falls back to the location label from preferences unless custom text is set and non-empty;
     * for example null or "" gives the label, while "Gate B" gives "Gate B".
     */
    fun getDisplayText(context: Context): String {
        var displayText: String = preferences.getLocationLabel(context)
        if (!customText.isNullOrEmpty()) {
            displayText = customText!!
        }
        return displayText
    }

    fun getRate(): MutableLiveData<Resource<Rate>> {
        return rate
    }

    fun loadRate(sessionId: Long): LiveData<Resource<Rate>> {
        return rateRepository.getRateForSession(sessionId).map {
            it
        }
    }

    fun loadSettings(): LiveData<Resource<AppSettings>> {
        return settingsRepository.getSettings(useCache = true)
    }

    fun getSession(): LiveData<Session?> {
        return session
    }

    fun getSessionId(): MutableLiveData<Long> {
        return sessionId
    }

    /**
     * Because session is a switchMap over this holder, each posted id starts a fresh repository
     * load for that id once the post is applied.
     */
    fun setSessionId(sessionId: Long) {
        this.sessionId.postValue(sessionId)
    }

    /**
     * Stores the [Quote] held by this view model.
     *
     * @param quote The quote to store.
     */
    fun setQuote(quote: Quote? = null) {
        this.quote = quote
    }

    /**
     * Returns absent LiveData when the current rate has no data or no duration is set. The session
     * id may be null and is passed on as is, and the three middle arguments are always null.
     */
    fun loadQuote(): LiveData<Resource<Quote>> {
        val rateData = rate.value?.data ?: return AbsentLiveData.create()
        val rateCreatedAt = rateData.createdAt
        val sessionId = sessionId.value
        val duration = duration.value
        return if (duration == null) {
            AbsentLiveData.create()
        } else {
            quoteRepository.requestQuote(
                rateCreatedAt,
                duration,
                null,
                null,
                null,
                sessionId
            ).map { it }
        }
    }

    /**
     * Posts the shortcut and also copies its duration and parking fee into their own holders, so
     * observers of either see the shortcut's values.
     */
    fun applyShortcut(shortcut: Rate.Shortcut) {
        this.shortcut.postValue(shortcut)
        duration.postValue(shortcut.duration)
        parkingFee.postValue(shortcut.parkingFee)
    }
}

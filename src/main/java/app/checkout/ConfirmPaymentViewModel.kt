/*
 * Holds the state of one payment confirmation: the quote, the session and added-card ids, and the
 * screen type. It also publishes outcomes and session ids through LiveData. Values are sent with
 * postValue, so they can be published from any thread. reset clears every field and posts a null
 * result, and it also runs when the ViewModel is cleared.
 */
package app.checkout

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.parking.core.data.quote.Quote

class ConfirmPaymentViewModel: ViewModel() {

    var screen: ScreenType? = null
        private set
    var quote: Quote? = null
    var sessionId: Long? = null
        private set
    var addedCardId: Long? = null
        private set
    val result = MutableLiveData<PaymentResult>()
    var sessionIdLiveData = MutableLiveData<Long>()
        private set

    override fun onCleared() {
        super.onCleared()
        reset()
    }

    fun reset() {
        quote = null
        sessionId = null
        addedCardId = null
        screen = null
        // After a reset, observers receive null instead of the last payment outcome.
        result.postValue(null)
    }

    fun postSuccess(
        showAppReview: Boolean = false,
        showSms: Boolean = false
    ) {
        // The app review flag takes precedence over the SMS flag: postSuccess(true, true) posts
        // SUCCESS_SHOW_APP_REVIEW, and with both flags false it posts SUCCESS.
        when {
            showAppReview -> postResult(PaymentResult.SUCCESS_SHOW_APP_REVIEW)
            showSms -> postResult(PaymentResult.SUCCESS_SHOW_SMS)
            else -> {
                postResult(PaymentResult.SUCCESS)
            }
        }
    }

    fun postQuoteExpired() {
        postResult(PaymentResult.QUOTE_EXPIRED)
    }

    fun updateSessionId(id: Long) {
        sessionId = id
    }

    fun updateAddedCardId(id: Long) {
        addedCardId = id
    }

    /**
     * Null is passed through to observers unchanged.
     */
    fun postSessionId(id: Long?) {
        sessionIdLiveData.postValue(id)
    }

    private fun postResult(paymentResult: PaymentResult) {
        result.postValue(paymentResult)
    }

    fun updateScreen(screen: ScreenType) {
        this.screen = screen
    }

    enum class PaymentResult {
        SUCCESS,
        SUCCESS_SHOW_APP_REVIEW,
        SUCCESS_SHOW_SMS,
        QUOTE_EXPIRED
    }


    enum class ScreenType {
        ACTIVE_SESSION_SCREEN,
        ADD_TIME_SCREEN,
        CREATE_SESSION_SCREEN
    }
}

/*
 * Backs the checkout screen: callers set a quote id, and optionally a session id, which switchMap
 * turns into live quote, card and session streams. Later actions such as starting or extending a
 * session read the latest quote value synchronously and return repository LiveData whose status
 * also drives the shared loading flag, so they yield an absent stream until the quote has loaded.
 * Helpers compute how many wallet top-ups a quote needs and match a chosen payment method to the
 * quote's options, while post-session flow is delegated to the coordinator.
 */
package app.checkout

import android.location.Location

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.lifecycle.ViewModel

import app.diagnostics.CrashReporter
import app.payment.PaymentMethod
import app.payment.WalletPaymentItem
import app.preferences.SettingsRepository

import io.parking.core.data.AbsentLiveData
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.quote.getWalletOption
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.session.SessionService
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletRepository

import java.util.Locale

import kotlin.math.ceil

class SessionPaymentViewModel(
    private val quoteRepository: QuoteRepository,
    private val cardRepository: CardRepository,
    private val sessionRepository: SessionRepository,
    private val walletRepository: WalletRepository,
    private val userRepository: UserRepository,
    private val settingsProvider: UserSettingsProvider,
    private val afterSessionCreatedCoordinator: AfterSessionCreatedCoordinator,
    private val crashReporter: CrashReporter,
    private val appSettingsRepository: SettingsRepository,
) : ViewModel() {

    /**
     * Posting here re-runs the quote switchMap, which in turn re-runs the cards switchMap.
     */
    private val liveQuoteId = MutableLiveData<Long>()
    private val liveSessionId = MutableLiveData<Long>()

    /**
     * Set immediately by setQuoteId, whereas liveQuoteId is updated through postValue and lags
     * until the main thread handles the post.
     */
    var quoteId: Long? = null
        private set

    /**
     * Each new session id switches to a fresh repository stream and stops observing the previous
     * one.
     */
    val session: LiveData<Resource<Session>> = liveSessionId.switchMap { sessionId ->
        sessionRepository.get(sessionId)
    }

    /**
     * Emits nothing until setQuoteId is called; a null id maps to an absent stream instead of a
     * repository call.
     */
    val quote: LiveData<Quote> = liveQuoteId.switchMap { id ->
        if (id == null) {
            AbsentLiveData.create()
        } else {
            quoteRepository.getQuote(id)
        }
    }

    /**
     * Shared by the session-start and extend calls: LOADING sets it true, SUCCESS or ERROR set it
     * false.
     */
    val loading = MutableLiveData<Boolean>().apply { postValue(false) }
    val submitting = MutableLiveData<Boolean>().apply { postValue(false) }
    private var validationCode: String? = null
    private var location: Location? = null

    /**
     * Cards are fetched only once a quote value arrives, and each new quote requests the full card
     * list again.
     */
    val cards: LiveData<Resource<List<Card>>> = quote.switchMap { quote ->
        when {
            quote == null -> AbsentLiveData.create()
            else -> cardRepository.getAll()
        }
    }

    /**
     * Returns how many recharges of the wallet's rechargeAmount are needed to cover the amount
     * due, or 0 for non-wallet items or when no quote or matching option is loaded. With
     * zeroAmount the amount due is the first payment option's adjustments; otherwise it is the
     * total of the first wallet option.
     */
    fun walletRechargeCount(item: PaymentMethod, zeroAmount: Boolean): Int {
        return if (item is WalletPaymentItem) {
            val wallet = item.wallet
            if (zeroAmount) {
                val quoteRes = quote.value
                val items = quoteRes?.paymentOptions
                items?.firstOrNull()?.run {
                    rechargeCount(wallet.balance, adjustments, wallet.rechargeAmount)
                } ?: 0
            } else {
                val quoteRes = quote.value
                quoteRes?.getWalletOption()?.firstOrNull()?.run {
                    rechargeCount(wallet.balance, total, wallet.rechargeAmount)
                } ?: 0
            }
        } else {
            0
        }
    }

    /**
     * Rounds up so a partial recharge counts as a whole one: balance 3, total 10, recharge 5 gives
     * ceil(7 / 5) = 2. Returns 0 when the balance already covers the total or rechargeAmount is
     * not positive, which also keeps zero out of the divisor.
     */
    private fun rechargeCount(walletBalance: Float, totalAmount: Float, rechargeAmount: Float): Int {
        val balanceDifference = totalAmount - walletBalance
        return if (balanceDifference > 0 && rechargeAmount > 0) {
            val rechargeCount = ceil(balanceDifference / rechargeAmount).toInt()
            rechargeCount
        } else {
            0
        }
    }

    /**
     * Narrows the active-session stream to the one session holding a transaction for the current
     * quote and mirrors the status into loading.
     */
    fun loadActiveSessions(): LiveData<Resource<Session>> {
        return sessionRepository.getActiveSessionsAsLiveData().map { re ->
            var workingSession: Session? = null

            when (re.status) {
                Status.LOADING -> {
                    loading.postValue(true)
                }
                Status.ERROR -> {
                    loading.postValue(false)
                }
                // Only SUCCESS fills the data; LOADING and ERROR results carry null data even when
                // the source had some.
                Status.SUCCESS -> {
                    loading.postValue(false)
                    // The quote is read at emission time; if none is loaded the id is null, no
                    // session matches and SUCCESS carries null.
                    val quote = quote.value
                    val quoteId = quote?.id

                    workingSession = re.data?.find {
                        val found = it.transactions?.find { transaction ->
                            quoteId != null && transaction.quoteId == quoteId
                        }
                        found != null
                    }
                }
            }

            //create a new Resource
            Resource(re.status, workingSession)
        }

    }

    fun loadUser(isCurrent: Boolean): LiveData<Resource<User>> {
         return userRepository.load(isCurrent)
    }

    fun getLastUsedCard(): Long? {
        return settingsProvider.lastUsedCard
    }

    fun getValidationCode(): String? {
        return validationCode
    }

    /**
     * Feeds the same coordinator that getNextState reads from.
     */
    fun notifySessionCreated(zoneId: Long) {
        afterSessionCreatedCoordinator.sessionCreated(zoneId)
    }

    fun setLocation(location: Location) {
        this.location = location
    }

    fun setLastUsedCard(id: Long?) {
        settingsProvider.lastUsedCard = id
    }

    /**
     * Posting means quote and cards update only after the main thread processes the post, and a
     * later setValue could be overtaken by it.
     */
    fun setQuoteId(id: Long) {
        this.quoteId = id
        liveQuoteId.postValue(id)
    }

    fun setPostSessionFlag(switchChecked: Boolean) {
        afterSessionCreatedCoordinator.postSessionFlag(switchChecked)
    }

    /**
     * Uses setValue, so unlike setQuoteId it must run on the main thread.
     */
    fun setSessionId(id: Long) {
        liveSessionId.value = id
    }

    fun setValidationCode(code: String?) {
        this.validationCode = code
    }

    /**
     * Starts a session for the loaded quote, or returns an absent stream if no quote has arrived;
     * coordinates are null when setLocation was never called.
     */
    fun startSession(): LiveData<Resource<Session>> {
        return quote.value?.let { quote ->
            val lng = location?.longitude
            val lat = location?.latitude
            // The mapping runs only while the result is observed, so loading changes only if the
            // caller observes the returned stream.
            sessionRepository.startSession(quote, lng, lat).map {
                when (it.status) {
                    Status.LOADING -> loading.postValue(true)
                    Status.SUCCESS -> loading.postValue(false)
                    Status.ERROR -> loading.postValue(false)
                }
                it
            }
        } ?: AbsentLiveData.create()
    }

    /**
     * Same flow as startSession, additionally sending the chosen method's payment data.
     */
    fun startSessionWithPayment(paymentItem: PaymentMethod): LiveData<Resource<Session>> {
        return quote.value?.let { quote ->
            val payment = paymentItem.paymentData
            val lng = location?.longitude
            val lat = location?.latitude
            sessionRepository.startSession(quote, payment, lng, lat).map {
                when (it.status) {
                    Status.LOADING -> loading.postValue(true)
                    Status.SUCCESS -> loading.postValue(false)
                    Status.ERROR -> loading.postValue(false)
                }
                it
            }
        } ?: AbsentLiveData.create()
    }

    /**
     * Same flow, sending the code passed in rather than the stored validationCode.
     */
    fun startSessionWithValidation(validationCode: String): LiveData<Resource<Session>> {
        return quote.value?.let { quote ->
            val lng = location?.longitude
            val lat = location?.latitude
            sessionRepository.startSession(quote, validationCode, lng, lat).map {
                when (it.status) {
                    Status.LOADING -> loading.postValue(true)
                    Status.SUCCESS -> loading.postValue(false)
                    Status.ERROR -> loading.postValue(false)
                }
                it
            }
        } ?: AbsentLiveData.create()
    }

    /**
     * Unlike the session calls, leaves loading untouched, so the caller must follow the status
     * itself.
     */
    fun updateWallet(
        walletId: Long,
        paymentItem: PaymentMethod,
        autoRecharge: Boolean,
        rechargeAmount: Float?
    ): LiveData<Resource<Wallet>> {
        val payment = paymentItem.paymentData
        return walletRepository.updateWallet(walletId, payment, autoRecharge, rechargeAmount)
    }

    /**
     * Reads liveQuoteId.value rather than quoteId, so right after setQuoteId the posted id may not
     * be visible yet and an absent stream is returned.
     */
    fun addValidationCode(code: String) : LiveData<Resource<Quote>> {
        val qid = liveQuoteId.value
        return qid?.let {
            quoteRepository.addValidationCode(it, code)
        }?: AbsentLiveData.create()
    }

    fun loadWallets(includeCredit: Boolean = true) = walletRepository.getWallets(includeCredit)

    /**
     * Matches the selected kind against the first entry of each option's paymentMethods, using the
     * kind's lowercased toString with Locale.ROOT so device locale cannot alter the case mapping;
     * returns null when options is null or nothing matches.
     */
    fun findPaymentOption(
        selectedMethod: PaymentMethod,
        options: List<PaymentOption>?
    ): PaymentOption? {
        return when (selectedMethod.type) {
            PaymentMethod.PaymentKind.WALLET -> {
                options?.find {
                    it.paymentMethods.first() == PaymentMethod.PaymentKind.WALLET.toString().lowercase(Locale.ROOT)
                }
            }
            PaymentMethod.PaymentKind.CARD -> {
                // a card option is any option that is none of the other payment kinds
                options?.find {
                    it.paymentMethods.first() != PaymentMethod.PaymentKind.WALLET.toString().lowercase(Locale.ROOT) &&
                            it.paymentMethods.first() != PaymentOption.PaymentOptionKeys.OFFER.toString().lowercase(Locale.ROOT) &&
                            it.paymentMethods.first() != PaymentMethod.PaymentKind.PAYPAL.toString().lowercase(Locale.ROOT) &&
                            it.paymentMethods.first() != PaymentMethod.PaymentKind.GOOGLEPAY.toString().lowercase(Locale.ROOT)
                }
            }
            // NEW_WALLET ignores method names and matches the option whose offer id equals the
            // selected method's id.
            PaymentMethod.PaymentKind.NEW_WALLET -> {
                options?.find {
                    it.offer?.id == selectedMethod.id
                }
            }
            PaymentMethod.PaymentKind.PAYPAL-> {
                options?.find {
                    it.paymentMethods.first() == PaymentMethod.PaymentKind.PAYPAL.toString().lowercase(Locale.ROOT)
                }
            }
            PaymentMethod.PaymentKind.GOOGLEPAY-> {
                options?.find {
                    it.paymentMethods.first() == PaymentMethod.PaymentKind.GOOGLEPAY.toString().lowercase(Locale.ROOT)
                }
            }
        }
    }

    /**
     * Returns an absent stream when no quote is loaded or zoneId is null; otherwise extends
     * through the repository with an extension payment built from paymentType.
     */
    fun extendSession(zoneId: Long?, paymentType: PaymentMethod.PaymentKind, accountNonce: String?): LiveData<Resource<Session>> {
        val q = quote.value
        if (q == null || zoneId == null) {
            return AbsentLiveData.create()
        }
        // WALLET sends the nonce as a third-party funding source only when one is given; GOOGLEPAY
        // sends it as the account id with the lowercased kind name even when it is null; every
        // other kind sends no extension payment.
        val payment = when(paymentType) {
            PaymentMethod.PaymentKind.WALLET -> {
                if (accountNonce != null) {
                    val wallet = SessionService.ThirdPartyFundingSource(accountNonce = accountNonce)
                    SessionService.ExtensionPayment(thirdPartyFundingSource = wallet)
                } else {
                    null
                }

            }
            PaymentMethod.PaymentKind.GOOGLEPAY -> SessionService.ExtensionPayment(paymentMethodAccountId = accountNonce, paymentType = PaymentMethod.PaymentKind.GOOGLEPAY.toString().lowercase(Locale.ROOT))
            PaymentMethod.PaymentKind.PAYPAL -> null
            else -> null
        }

        // A PayPal extension on a wallet-only quote is reported as a non-fatal exception with the
        // quote and zone ids, and the extension is still attempted.
        if (q.isWalletOnly() && paymentType == PaymentMethod.PaymentKind.PAYPAL) {
            crashReporter.recordException(Exception("Extend session wallet only"), "quote id" to q.id.toString(), "session id" to zoneId.toString())
        }

        return sessionRepository.extendSession(zoneId, q.id, extension = payment).map {
            when (it.status) {
                Status.LOADING -> loading.postValue(true)
                Status.SUCCESS -> loading.postValue(false)
                Status.ERROR -> loading.postValue(false)
            }
            it
        }
    }

    /**
     * Delegates to the coordinator that notifySessionCreated and setPostSessionFlag feed.
     */
    fun getNextState(): LiveData<ConfirmPaymentAction> {
        return afterSessionCreatedCoordinator.nextState()
    }

    fun getAppSettings(): SettingsRepository {
        return appSettingsRepository
    }

    /**
     * Loads one card by id directly, independent of the quote-driven cards stream.
     */
    fun getCard(cardId: Long): LiveData<Resource<Card>> {
        return cardRepository.getCardById(cardId)
    }

}

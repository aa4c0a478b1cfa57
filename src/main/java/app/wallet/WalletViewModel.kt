/*
 * Forwards quote, wallet, card, user and settings queries to repositories and holds the payment
 * method the user picked. Funding a wallet hands the chosen method's paymentData and the amounts
 * to the wallet repository. The caller gets back LiveData whose Resource status it observes.
 */
package app.wallet

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.payment.PaymentMethod
import app.preferences.SettingsRepository
import io.parking.core.data.Resource
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.data.wallet.Offer
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletRepository

class WalletViewModel(
	private val quoteRepository: QuoteRepository,
	private val walletRepository: WalletRepository,
	private val cardRepository: CardRepository,
	private val userRepository: UserRepository,
	private val settingsProvider: UserSettingsProvider,
	private val appSettingsRepository: SettingsRepository
) : ViewModel() {

	/**
	 * Written by selectMethod through postValue, so a read right after selectMethod may still
	 * return the previous method until the main thread applies it.
	 */
	val selectedMethod = MutableLiveData<PaymentMethod?>()

    val appSettings: SettingsRepository
        get() = appSettingsRepository

    val offers: LiveData<Resource<List<Offer>>>
		get() = walletRepository.offers

	fun getCards(activeOnly: Boolean): LiveData<Resource<List<Card>>> =
		cardRepository.getAll(activeOnly)

	fun fundWallet(
		offerId: Long,
		paymentItem: PaymentMethod,
		amount: Float,
		total: Float
	): LiveData<Resource<Wallet>> = walletRepository.createWallet(
		offerId = offerId,
		paymentData = paymentItem.paymentData,
		amount = amount,
		total = total
	)

	fun getQuote(quoteId: Long): LiveData<Quote> {
		return quoteRepository.getQuote(quoteId)
	}

	val user: LiveData<Resource<User>>
		get() = userRepository.load()

	val lastUsedCardId: Long?
		get() = settingsProvider.getLastUsedCard()

	/**
	 * postValue lets this be called off the main thread. If it is called several times before the
	 * main thread runs, only the last method is delivered.
	 */
	fun selectMethod(paymentMethod: PaymentMethod){
		selectedMethod.postValue(paymentMethod)
	}
}

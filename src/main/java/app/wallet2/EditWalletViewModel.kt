/*
 * Backs the wallet-editing screen: it passes wallet reads and updates through to the wallet
 * repository, exposes the card list, and holds the charge option the screen has chosen.
 * EditWalletController writes selectedChargeOption when a wallet binds and when an amount is
 * picked, and reads it when saving.
 */
package app.wallet2

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import app.payment.PaymentMethod
import app.preferences.SettingsRepository
import io.parking.core.data.Resource
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.data.wallet.ChargeOptions
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletRepository

class EditWalletViewModel (
        val walletRepository: WalletRepository,
        private val cardRepository: CardRepository,
        private val appSettingsRepository: SettingsRepository,
        settingsProvider: UserSettingsProvider
    ): ViewModel() {

    var selectedChargeOption: ChargeOptions? = null
    /**
     * Read once at construction, so this instance does not see a last-used card that changes
     * later.
     */
    val lastUsedCardId : Long? = settingsProvider.getLastUsedCard()
    /**
     * A custom getter, so every read calls cardRepository.getAll() again.
     */
    val cards : LiveData<Resource<List<Card>>>
        get() = cardRepository.getAll()

    fun getWallet(walletId : Long): LiveData<Resource<Wallet>> {
        return walletRepository.getWallet(walletId)
    }

    /**
     * The payment item passes on only its paymentData; the charge flag and value come in
     * separately from the caller.
     */
    fun updateWallet(walletId: Long,  paymentItem: PaymentMethod,  hasChargeOptions : Boolean, chargeValue: Float? ): LiveData<Resource<Wallet>> {
        return walletRepository.updateWallet(walletId,paymentItem.paymentData, hasChargeOptions, chargeValue)
    }
}

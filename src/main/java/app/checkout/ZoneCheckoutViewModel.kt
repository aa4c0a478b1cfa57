/*
 * Loads the data the zone checkout screen needs, all keyed off one zone id. Setting the id drives
 * the zone fetch and a forced wallet reload. Each emission of the zone resource starts a new card
 * query.
 */
package app.checkout

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.ViewModel
import io.parking.core.data.AbsentLiveData
import io.parking.core.data.Resource
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.user.UserRepository
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletRepository
import io.parking.core.data.zone.Zone
import io.parking.core.data.zone.ZoneRepository

class ZoneCheckoutViewModel(
        zoneRepository: ZoneRepository,
        private val cardRepository: CardRepository,
        private val walletRepository: WalletRepository,
        private val userRepository: UserRepository) : ViewModel() {

    private val zoneId = MutableLiveData<Long?>()

    /**
     * setZoneId only posts non-null ids, so the absent branch applies only before the first id
     * arrives.
     */
    val zoneResource: LiveData<Resource<Zone>> = zoneId.switchMap {
        when (it) {
            null -> AbsentLiveData.create()
            else -> zoneRepository.getZoneById(it)
        }
    }

    fun loadUser(refresh: Boolean) = userRepository.load(refresh)

    /**
     * The id's value is ignored; any change refetches the wallets with true passed.
     */
    val walletsResource: LiveData<Resource<List<Wallet>>> = zoneId.switchMap {
        walletRepository.getWallets(true)
    }

    /**
     * Triggered by each zoneResource emission, including loading states, so one zone can start
     * several getAll sources.
     */
    val cardsResource = zoneResource.switchMap {
        cardRepository.getAll()
    }

    fun setZoneId(id: Long) {
        // Since postValue is used, the switchMaps update later on the main thread, and if several
        // ids are posted before dispatch, only the last is kept.
        zoneId.postValue(id)
    }
}

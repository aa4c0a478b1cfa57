package app.addcard

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardRepository

/**
 * State of the add/edit card screen. Editing starts with loadCard; adding sends the card number
 * together with the card key that fetchCardKey got from the card vault.
 */
class AddCardViewModel(private val repository: CardRepository) : ViewModel() {

    val loading = MutableLiveData<Boolean>()
    private val errorCode = MutableLiveData<Int>()
    private val cardData = MediatorLiveData<Resource<Card>>()
    private val cardKey = MediatorLiveData<String?>()
    private val cardResult = MutableLiveData<Card?>()
    private var editing = false
    private var cardId: Long? = null

    fun setEditing(editing: Boolean) {
        this.editing = editing
    }

    fun isUpdate() = editing

    /** A screen that waits for the saved card observes cardResult; then the card is handed to it. */
    fun isSelectMode() = cardResult.hasObservers()

    fun cardResult(): MutableLiveData<Card?> = cardResult

    fun errorCode(): LiveData<Int> = errorCode

    fun cardData(): LiveData<Resource<Card>> = cardData

    fun loadCard(id: Long) {
        editing = true
        cardId = id
        val source = repository.getCardById(id)
        cardData.addSource(source) { cardData.value = it }
    }

    fun addCard(
        cardNumber: String, cvv: String, month: Int, year: Int, postalCode: String, nickname: String?, cardKey: String?
    ): LiveData<Resource<Card>> = repository.addCard(cardNumber, cvv, month, year, postalCode, nickname, cardKey)

    /** Only the expiry, postal code and nickname of the loaded card change. */
    fun updateCard(month: Int, year: Int, postalCode: String, nickname: String?): LiveData<Resource<Card>> =
        repository.updateCard(cardId ?: 0L, month, year, postalCode, nickname)

    fun deleteCard(id: Long) = repository.deleteCard(id)

    /** The key reaches cardKey() once fetched; a failure reaches errorCode() instead. */
    fun fetchCardKey() {
        val source = repository.getCardKey()
        cardKey.addSource(source) { resource ->
            when (resource.status) {
                Status.SUCCESS -> {
                    cardKey.removeSource(source)
                    cardKey.value = resource.data
                }
                Status.ERROR -> {
                    cardKey.removeSource(source)
                    errorCode.value = resource.error?.code ?: 0
                }
                else -> {}
            }
        }
    }

    fun cardKey(): LiveData<String?> = cardKey
}

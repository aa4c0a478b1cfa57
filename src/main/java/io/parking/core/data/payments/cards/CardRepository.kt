/*
 * Wraps each CardService call in a NetworkUnboundResource, so nothing is stored locally. Two
 * methods reshape the answer through a MediatorLiveData that copies status, message and error from
 * the source: getAll can drop expired cards, and getCardKey unwraps CardKey to its string. The
 * string from getCardKey is what addCard takes as cardKey.
 */
package io.parking.core.data.payments.cards

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import io.parking.core.data.AppExecutors
import io.parking.core.data.NetworkUnboundResource
import io.parking.core.data.Resource
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.payments.cards.CardService.AddCardBody
import io.parking.core.data.payments.cards.CardService.UpdateCardBody

/**
 * The user's saved cards, read from the server on every request.
 */
class CardRepository(
    private val appExecutors: AppExecutors,
    private val cardService: CardService
) {

    /**
     * With activeOnly, expired cards are left out.
     */
    fun getAll(activeOnly: Boolean = false): LiveData<Resource<List<Card>>> {
        val cards = object : NetworkUnboundResource<List<Card>>(appExecutors) {
            override fun createCall(): LiveData<ApiResponse<List<Card>>> = cardService.getCards()
        }.asLiveData()
        // Without filtering, the network LiveData is handed back unchanged.
        if (!activeOnly) return cards
        val result = MediatorLiveData<Resource<List<Card>>>()
        // Every emission is rewrapped, loading and error included. Filtering uses isExpired, so a
        // card whose expiry month is the current month stays in the list until that month is over.
        result.addSource(cards) { resource ->
            result.value = Resource(resource.status, resource.data?.filterNot { it.isExpired() }, resource.message, resource.error)
        }
        return result
    }

    fun getCardById(cardId: Long): LiveData<Resource<Card>> {
        return object : NetworkUnboundResource<Card>(appExecutors) {
            override fun createCall(): LiveData<ApiResponse<Card>> = cardService.getCard(cardId)
        }.asLiveData()
    }

    /**
     * The key the card number is sent with.
     */
    fun getCardKey(): LiveData<Resource<String>> {
        val key = object : NetworkUnboundResource<CardService.CardKey>(appExecutors) {
            override fun createCall(): LiveData<ApiResponse<CardService.CardKey>> = cardService.getCardKey()
        }.asLiveData()
        val result = MediatorLiveData<Resource<String>>()
        // Only the string is passed on; when data is null, as on loading or error, the value is
        // null with the same status.
        result.addSource(key) { resource ->
            result.value = Resource(resource.status, resource.data?.cardKey, resource.message, resource.error)
        }
        return result
    }

    fun addCard(
        number: String,
        cvv: String,
        month: Int,
        year: Int,
        postalCode: String?,
        name: String?,
        cardKey: String?
    ): LiveData<Resource<Card>> {
        val body = AddCardBody(number, cvv, month, year, postalCode, name, cardKey)
        return object : NetworkUnboundResource<Card>(appExecutors) {
            override fun createCall(): LiveData<ApiResponse<Card>> = cardService.addCard(body)
        }.asLiveData()
    }

    fun updateCard(cardId: Long, month: Int, year: Int, postalCode: String?, name: String?): LiveData<Resource<Card>> {
        // The number and CVV cannot change here, because UpdateCardBody has no fields for them.
        val body = UpdateCardBody(month, year, postalCode, name)
        return object : NetworkUnboundResource<Card>(appExecutors) {
            override fun createCall(): LiveData<ApiResponse<Card>> = cardService.updateCard(cardId, body)
        }.asLiveData()
    }

    /**
     * The body is Unit, so callers learn only the status and message.
     */
    fun deleteCard(cardId: Long): LiveData<Resource<Unit>> {
        return object : NetworkUnboundResource<Unit>(appExecutors) {
            override fun createCall(): LiveData<ApiResponse<Unit>> = cardService.deleteCard(cardId)
        }.asLiveData()
    }
}

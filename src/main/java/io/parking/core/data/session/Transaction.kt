package io.parking.core.data.session

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

/**
 * A payment made on a session: the purchase that started it or a later extension, each from its
 * own quote.
 */
data class Transaction(
    val id: Long,
    @SerializedName("quote_id") val quoteId: Long?,
    val amount: Float,
    @SerializedName("payment_type") val paymentType: String? = null
)

/**
 * Stores transaction lists as JSON text in the sessions table.
 */
object TransactionArrayListTypeConverter {
    private val listType = object : TypeToken<ArrayList<Transaction>>() {}.type

    fun fromArrayList(list: ArrayList<Transaction>?): String? = list?.let { Gson().toJson(it, listType) }

    fun fromString(value: String?): ArrayList<Transaction>? = value?.let { Gson().fromJson(it, listType) }
}

package io.parking.core.data.lineitem

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * One row of a price breakdown, e.g. LineItem("parking_fee", 2.5f). type names a FeeView fee type.
 */
data class LineItem(
    val type: String,
    val amount: Float
)

/**
 * Stores fee lists as JSON text in the sessions table.
 */
object LineItemArrayListTypeConverter {
    private val listType = object : TypeToken<ArrayList<LineItem>>() {}.type

    fun fromArrayList(list: ArrayList<LineItem>?): String? = list?.let { Gson().toJson(it, listType) }

    fun fromString(value: String?): ArrayList<LineItem>? = value?.let { Gson().fromJson(it, listType) }
}

/*
 * Holds one parking session as a mutable data class. @SerializedName maps the snake_case JSON
 * names onto camelCase properties, while user_id keeps its JSON spelling. When the Kotlin
 * constructor gets no value for them, endTime and startTime default to the moment of construction,
 * id to 0, and fees to an empty list.
 */
package io.parking.core.data.session

import com.google.gson.annotations.SerializedName
import io.parking.core.data.lineitem.LineItem
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.space.Space
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.zone.Zone
import org.threeten.bp.OffsetDateTime

data class Session(
        var card: Card?,
        var wallet: Wallet?,
        @SerializedName("third_party")
        var thirdParty: String?,
        var currency: String,
        @SerializedName("end_time")
        var endTime: OffsetDateTime = OffsetDateTime.now(),
        var fees: ArrayList<LineItem> = ArrayList(),
        var id: Long = 0L,
        @SerializedName("purchased_end_time")
        var purchasedEndTime: OffsetDateTime?,
        var space: Space?,
        @SerializedName("start_time")
        var startTime: OffsetDateTime = OffsetDateTime.now(),
        var total: Float,
        @SerializedName("transactions")
        var transactions: ArrayList<Transaction>?,
        var user_id: Long,
        var zone: Zone,
        var vehicle: Vehicle?
)

package io.parking.core.data.quote

import com.google.gson.annotations.SerializedName
import io.parking.core.data.payments.PaymentOption
import org.threeten.bp.OffsetDateTime

/**
 * The price of parking in a zone until endTime, with the ways it may be paid.
 */
data class Quote(
    val id: Long,
    @SerializedName("zone_id") val zoneId: Long,
    @SerializedName("space_id") val spaceId: Long? = null,
    @SerializedName("vehicle_id") val vehicleId: Long? = null,
    val currency: String,
    val timezone: String,
    @SerializedName("end_time") val endTime: OffsetDateTime,
    @SerializedName("payment_options") val paymentOptions: List<PaymentOption>? = null,
    @SerializedName("merchant_of_record") val isMerchantOfRecord: Boolean = false
)

/**
 * How the server prices a quote; QuickPark repeats the user's last session in the zone.
 */
enum class CalculationOption {
    @SerializedName("quick_park") QuickPark
}

/**
 * Positions of the wallet flags returned by getWalletFlags.
 */
enum class WalletFlagsOrder {
    RECHARGE_REQUIRED, AUTO_RECHARGE_ENABLED, HAS_FUNDING_SOURCE
}

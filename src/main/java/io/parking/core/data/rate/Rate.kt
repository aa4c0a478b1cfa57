package io.parking.core.data.rate

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import io.parking.core.data.quote.QuoteService.QuoteErrorType
import org.threeten.bp.OffsetDateTime

/**
 * The tariff of a zone from now on: chains of priced blocks, shortcuts for common durations and
 * the allowed duration range in minutes. A closed zone has no valid rates and says why.
 */
data class Rate(
    @SerializedName("block_chains") val chains: List<BlockChain>? = null,
    val shortcuts: List<Shortcut>? = null,
    val timezone: String? = null,
    @SerializedName("current_time") val currentTime: OffsetDateTime? = null,
    @SerializedName("min_duration") val minDuration: Long? = null,
    @SerializedName("max_duration") val maxDuration: Long? = null,
    val currency: String = "USD",
    @SerializedName("is_open") val isOpen: Boolean = true,
    @SerializedName("has_valid_rates") val hasValidRates: Boolean = true,
    @SerializedName("closed_reason_code") val closedReasonCode: QuoteErrorType? = null,
    @SerializedName("created_at") val createdAt: OffsetDateTime? = null
) {
    val blockChains: List<BlockChain>?
        get() = chains

    /**
     * Which reference a legacy rate request is keyed by; key is its query parameter.
     */
    enum class Type(val key: String) {
        VEHICLE("vehicle_id"),
        SPACE("space_id")
    }

    /**
     * limit is the chain's maximum fare.
     */
    data class BlockChain(
        @SerializedName("max_fare") val limit: Float? = null,
        val type: String,
        val blocks: List<Block>
    ) {
        val maxFare: Float?
            get() = limit
    }

    /**
     * A stretch of time at one price: amount for the whole block, or per minutes-long increment
     * for variable blocks. start and end are ISO-8601 date-times with offset.
     */
    data class Block(
        val description: String? = null,
        val name: String? = null,
        val label: String? = null,
        val type: String,
        @SerializedName("parking_fee") val amount: Float? = null,
        @SerializedName("start_time") val start: String? = null,
        @SerializedName("end_time") val end: String? = null,
        @SerializedName("increment") val minutes: Int? = null
    ) {
        val parkingFee: Float?
            get() = amount

        val startTime: String?
            get() = start

        val endTime: String?
            get() = end

        val increment: Int?
            get() = minutes

        fun type(): Type = Type.values().firstOrNull { it.name.equals(type, ignoreCase = true) } ?: Type.UNDEFINED

        enum class Type {
            FREE, FLAT, VARIABLE, CLOSED, UNDEFINED
        }
    }

    /**
     * A ready-made duration: display is its label, amount the duration in minutes and cents its
     * parking fee.
     */
    data class Shortcut(
        val name: String? = null,
        @SerializedName("label") val display: String? = null,
        val key: String? = null,
        @SerializedName("duration") val amount: Long,
        @SerializedName("parking_fee") val cents: Float,
        val description: String? = null
    ) : Parcelable {
        val label: String?
            get() = display

        val duration: Long
            get() = amount

        val parkingFee: Float
            get() = cents

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(name)
            parcel.writeString(display)
            parcel.writeString(key)
            parcel.writeLong(amount)
            parcel.writeFloat(cents)
            parcel.writeString(description)
        }

        override fun describeContents(): Int = 0

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Shortcut> {
                override fun createFromParcel(parcel: Parcel) = Shortcut(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readLong(),
                    parcel.readFloat(),
                    parcel.readString()
                )

                override fun newArray(size: Int): Array<Shortcut?> = arrayOfNulls(size)
            }
        }
    }
}

/*
 * Plain data holders for a zone's rates: block chains made of blocks, plus shortcuts of a fixed
 * duration and price, with no logic of their own.
 */
package model

/**
 * A zone's rates in the form the duration screen works with.
 */
data class RateModel(
    val blockChains: List<BlockChainModel>?,
    val currency: String,
    val shortcuts: List<ShortcutModel>?,
    val timezone: String?,
    val isOpen: Boolean,
    val createdAt: String,
    val minDuration: Long?,
    val maxDuration: Long?
) {
    data class BlockChainModel(
        val maxFare: Float?,
        val blocks: List<BlockModel>,
        val type: String
    )

    data class BlockModel(
        val name: String?,
        val label: String?,
        val increment: Int?,
        val type: String,
        val parkingFee: Float?,
        val startTime: String?,
        val endTime: String?
    )

    /**
     * Unlike most fields in these models, duration and price are required, so every shortcut
     * carries both.
     */
    data class ShortcutModel(
        val description: String?,
        val label: String?,
        val name: String?,
        val duration: Long,
        val price: Float
    )
}

package rate.duration

import io.parking.core.data.rate.Rate
import model.RateModel

/**
 * Mappings from [Rate] and its nested types to [RateModel].
 */

// ── Rate ────────────────────────────────────────────────────────────────────

fun Rate.toRateModel() = RateModel(
    blockChains = blockChains?.map { it.toBlockChainModel() },
    currency = currency,
    shortcuts = shortcuts?.map { it.toShortcutModel() },
    timezone = timezone,
    isOpen = isOpen,
    createdAt = createdAt.toString(),
    minDuration = minDuration,
    maxDuration = maxDuration
)

// ── BlockChain ──────────────────────────────────────────────────────────────

fun Rate.BlockChain.toBlockChainModel() = RateModel.BlockChainModel(
    maxFare = maxFare,
    blocks = blocks.map { it.toBlockModel() },
    type = type
)

// ── Block ───────────────────────────────────────────────────────────────────

fun Rate.Block.toBlockModel() = RateModel.BlockModel(
    name = name,
    label = label,
    increment = increment,
    type = type().name,
    parkingFee = parkingFee,
    startTime = startTime,
    endTime = endTime
)

// ── Shortcut ────────────────────────────────────────────────────────────────

fun Rate.Shortcut.toShortcutModel() = RateModel.ShortcutModel(
    description = description,
    label = label,
    name = name,
    duration = duration,
    price = parkingFee
)

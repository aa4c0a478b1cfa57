/*
 * Turns each object a session embeds into JSON text and back, all through one Gson built by
 * GsonFactory. Each embedded type has its own pair of methods: one serializes, and the FromJson
 * one parses into that type's class literal. Adding another embedded type means adding another
 * such pair.
 */
package io.parking.core.data.db

import io.parking.core.data.api.GsonFactory
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.space.Space
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.zone.Zone

/**
 * Stores the objects a session embeds as JSON text. null stays null both ways.
 */
object SessionTypeConverter {
    /**
     * Built once and shared by every pair, so all five types get the same settings GsonFactory
     * applies.
     */
    private val gson = GsonFactory.create()

    fun fromCard(value: Card?): String? = value?.let { gson.toJson(it) }
    fun cardFromJson(value: String?): Card? = value?.let { gson.fromJson(it, Card::class.java) }

    fun fromWallet(value: Wallet?): String? = value?.let { gson.toJson(it) }
    fun walletFromJson(value: String?): Wallet? = value?.let { gson.fromJson(it, Wallet::class.java) }

    fun fromSpace(value: Space?): String? = value?.let { gson.toJson(it) }
    fun spaceFromJson(value: String?): Space? = value?.let { gson.fromJson(it, Space::class.java) }

    fun fromZone(value: Zone?): String? = value?.let { gson.toJson(it) }
    fun zoneFromJson(value: String?): Zone? = value?.let { gson.fromJson(it, Zone::class.java) }

    fun fromVehicle(value: Vehicle?): String? = value?.let { gson.toJson(it) }
    fun vehicleFromJson(value: String?): Vehicle? = value?.let { gson.fromJson(it, Vehicle::class.java) }
}

package io.parking.core.data.auth

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Access token for the card vault (PCI) service, as handed out for the signed-in user.
 */
data class PCIToken(
    @SerializedName("token") val token: String,
    @SerializedName("expires_in") val expiresIn: Long? = null
)

/**
 * Keeps the card vault token in the preferences under its key ("pci_access_token").
 */
class PCITokenRepository(private val sharedPreferences: SharedPreferences) {

    suspend fun save(token: PCIToken, key: String = KEY) = withContext(Dispatchers.IO) {
        sharedPreferences.edit().putString(key, Gson().toJson(token)).apply()
    }

    /**
     * Null when nothing is stored under the key.
     */
    suspend fun load(key: String = KEY): PCIToken? = withContext(Dispatchers.IO) {
        sharedPreferences.getString(key, null)?.let { Gson().fromJson(it, PCIToken::class.java) }
    }

    companion object {
        const val KEY = "pci_access_token"
    }
}

package io.parking.core.data.payments

import com.google.gson.annotations.SerializedName
import io.parking.core.data.Resource
import io.parking.core.data.auth.PCIToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The card vault (PCI) service; its requests carry the user's vault token.
 */
interface PCIPaymentService {
    /**
     * Stores a Google Pay payment token in the vault and answers with the vault's token for it.
     */
    @POST("/v1/pci/tokens")
    suspend fun tokenize(@Body body: TokenizeBody): PCIToken

    data class TokenizeBody(
        @SerializedName("google_pay_token") val googlePayToken: String
    )
}

class PCIPaymentRepository(private val pciPaymentService: PCIPaymentService) {

    suspend fun getPCITokenAsync(googlePayToken: String): Resource<PCIToken> = withContext(Dispatchers.IO) {
        try {
            Resource.success(pciPaymentService.tokenize(PCIPaymentService.TokenizeBody(googlePayToken)))
        } catch (e: Exception) {
            Resource.error(e.message, null, Resource.Error((e as? HttpException)?.code() ?: 500))
        }
    }
}

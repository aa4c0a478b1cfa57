package io.parking.core.data.termsconditions

import androidx.lifecycle.LiveData
import io.parking.core.data.api.ApiResponse
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * The getDocuments path starts with "/", so Retrofit resolves it from the host root. The
 * acceptance paths are relative to the base URL. GET acceptance lists unaccepted documents, and
 * POST accepts them.
 */
interface TermsAndConditionsService {

    /**
     * Get the latest documents from the service
     */
    @GET("/v1/parking/documents")
    fun getDocuments(): LiveData<ApiResponse<List<TermsAndConditions>>>

    /**
     * Get a list of all "un-accepted" documents for the user
     */
    @GET("v1/parking/users/acceptance")
    fun getUnacceptedDocuments(): LiveData<ApiResponse<List<TermsAndConditions>>>

    /**
     * Get a list of all "un-accepted" documents for the user
     */
    @GET("v1/parking/users/acceptance")
    fun getUnacceptedDocumentsAsync(): Single<List<TermsAndConditions>>

    /**
     * Accept a list of documents in bulk.
     * @param acceptedDocs AcceptedDocs
     * @return Rx Single
     */
    @POST("v1/parking/users/acceptance")
    fun postAccepted(@Body acceptedDocs:AcceptedDocs) : Single<List<String>>

}

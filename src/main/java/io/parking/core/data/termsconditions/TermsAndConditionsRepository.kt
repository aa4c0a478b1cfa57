/*
 * Keeps the local terms-and-conditions table in step with the server and tracks, per user, whether
 * any documents still await acceptance. Fetched lists pass through insertDocuments, which stamps
 * each row's updated time before the DAO writes it. Fetching the unaccepted subset sets the user's
 * terms-updated flag: true when the list is non-empty and false when it is empty. A successful
 * acceptDocs clears the flag, and getTermsStatus reads it back. The Rx calls subscribe and observe
 * on the network IO executor, so their database writes and flag updates run off the caller's
 * thread.
 */
package io.parking.core.data.termsconditions

import androidx.lifecycle.LiveData
import io.parking.core.data.AppExecutors
import io.parking.core.data.CachePolicy
import io.parking.core.data.NetworkBoundResource
import io.parking.core.data.NetworkUnboundResource
import io.parking.core.data.Resource
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.auth.AuthService
import io.parking.core.data.auth.TokenClient
import io.parking.core.data.toScheduler
import io.parking.core.data.user.UserDao
import io.parking.core.data.usersettings.UserSettingsProvider
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import app.logging.Logger

class TermsAndConditionsRepository(
    private val appExecutors: AppExecutors,
    private val dao: TermsAndConditionsDao,
    private val userDao: UserDao,
    private val service: TermsAndConditionsService,
    private val settingsProvider: UserSettingsProvider,
    private val tokenClient: TokenClient,
    private val authService: AuthService
) {
    /**
     * Holds only the latest updateDocuments subscription; each call overwrites the previous
     * reference.
     */
    private var updateDocsDisposable: Disposable? = null

    /**
     * Update all documents for the user; with a valid token the unaccepted documents are refreshed too,
     * otherwise an initial token request is made before fetching the documents
     */
    fun updateAllDocuments(tokenValid: Boolean) {
        // The unaccepted-documents call needs an already valid token, so it is skipped when the
        // token is not valid.
        if(tokenValid) {
            updateUnacceptedDocuments()
        }
        // Runs in both cases; without a valid token it first requests an initial token.
        updateDocuments(tokenValid)
    }

    /**
     * Get all documents
     * @return LiveData<Resource<List<TermsAndConditions>>>
     */
    fun getDocuments() : LiveData<Resource<List<TermsAndConditions>>> {
        return object : NetworkBoundResource<List<TermsAndConditions>, List<TermsAndConditions>>(appExecutors) {
            override fun saveCallResult(item: List<TermsAndConditions>) {
                insertDocuments(item)
            }

            /**
             * Returning true regardless of the cached data asks for a network call on every load.
             */
            override fun shouldFetch(data: List<TermsAndConditions>?): Boolean {
                return true
            }

            override fun loadFromDb(): LiveData<List<TermsAndConditions>> {
                // The DAO query receives a time cutoff taken from the 30-day cache policy.
                return dao.getDocuments(CachePolicy.DAYS_30.minValidTime())
            }

            override fun createCall(): LiveData<ApiResponse<List<TermsAndConditions>>> {
                return service.getDocuments()
            }
        }.asLiveData()
    }

    /**
     * The getter of this property would otherwise have the same JVM signature as getDocuments().
     * Each read builds a new resource.
     */
    @get:JvmName("documentsProperty")
    val documents: LiveData<Resource<List<TermsAndConditions>>>
        get() = getDocuments()

    fun getTermsStatus() : Single<Boolean> {
        // The emitted user id is mapped to the stored flag, which shows whether unaccepted
        // documents were last reported for that user.
        return userDao.getUserId().map {
            settingsProvider.getTermsUpdated(it)
        }
    }


        /**
     * Get a subset of terms that users have not accepted
     * @return LiveData<Resource<List<TermsAndConditions>>>
     */
    fun getUnacceptedDocuments() : LiveData<Resource<List<TermsAndConditions>>> {
        // Network-only resource with no database stage, so the unaccepted list is not cached by
        // this call.
        return object : NetworkUnboundResource<List<TermsAndConditions>>(appExecutors) {
            override fun createCall(): LiveData<ApiResponse<List<TermsAndConditions>>> {
                return service.getUnacceptedDocuments()
            }
        }.asLiveData()
    }

    /**
     * Insert unaccepted docs into the database
     */
    fun insertUnacceptedDocuments(unacceptedDocs: List<TermsAndConditions>) {
        // An empty server list means every document is accepted, so the flag is cleared and
        // nothing is written. If no user row exists, the flag is left untouched.
        if (unacceptedDocs.isEmpty()) {
            userDao.getUser()?.id?.toLong()?.let { id ->
                settingsProvider.setTermsUpdated(id, false)
            }
        } else {
            userDao.getUser()?.id?.toLong()?.let { id ->
                settingsProvider.setTermsUpdated(id, true)
            }
            // Unaccepted documents go into the same table as all documents.
            insertDocuments(unacceptedDocs)
        }
    }

    /**
     * Update the db with a subset of terms that users have not accepted
     */
    fun updateUnacceptedDocuments(): Disposable {
        // Failures are only logged, so the flag and table keep their previous values.
        return service.getUnacceptedDocumentsAsync()
            .toFlowable()
            .subscribeOn(appExecutors.networkIO().toScheduler())
            .observeOn(appExecutors.networkIO().toScheduler())
            .subscribe(
                { insertUnacceptedDocuments(it) },
                { Logger.error("Getting documents failed ${it.message}") }
            )
    }


    /**
     * Accept all documents, in bulk
     * @param ids List<String> a list of document id's
     * @return Subscription variables, allowing for unsubscribe on destroy
     */
    fun acceptDocs(ids: List<String>): Disposable {
        // Wraps the ids in the request body expected by postAccepted.
        val acceptedDocs = AcceptedDocs(ids)
        return service.postAccepted(acceptedDocs)
            .subscribeOn(appExecutors.networkIO().toScheduler())
            .observeOn(appExecutors.networkIO().toScheduler())
            .subscribe(
                { _ ->
                    run {
                        // The response list is ignored. Success alone clears the flag, so
                        // getTermsStatus then yields false.
                        userDao.getUser()?.id?.toLong()?.let { id ->
                            settingsProvider.setTermsUpdated(id, false)
                        }
                    }
                },
                { error ->
                    Logger.error("Accepting documents failed: ${error.message}")
                })
    }

    private fun insertDocuments(list: List<TermsAndConditions>) {
        // Each element is changed in place. Each timestamp is read separately, so rows in one
        // batch can differ by a few milliseconds.
        list.onEach { it.updated = System.currentTimeMillis() }
        dao.insert(*list.toTypedArray())
    }

    /**
     * Fetches the full document list through the auth service and writes it to the table.
     */
    private fun updateDocuments(tokenValid: Boolean) {
        val docsObservable: Flowable<List<TermsAndConditions>>
        if (tokenValid) {
            docsObservable = authService.getDocumentsAsync().toFlowable()
        } else {
            // Documents are requested only after the initial token request emits. An error in that
            // request reaches the logging handler, so no documents are fetched.
            docsObservable = tokenClient.requestInitial().flatMap {
                authService.getDocumentsAsync().toFlowable()
            }
        }
        updateDocsDisposable = docsObservable.subscribeOn(appExecutors.networkIO().toScheduler())
            .observeOn(appExecutors.networkIO().toScheduler())
            .doOnCancel {
                // Disposes the stored subscription when the stream is cancelled.
                updateDocsDisposable?.dispose()
            }
            .subscribe(
                { insertDocuments(it) }, { Logger.error("Getting documents failed ${it.message}") }
            )
    }

}

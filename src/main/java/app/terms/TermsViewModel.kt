/*
 * Gives the terms screen its data by delegating to two repositories: the terms documents, whether
 * terms are accepted, accepting documents, and the current user.
 */
package app.terms

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.parking.core.data.Resource
import io.parking.core.data.termsconditions.TermsAndConditions
import io.parking.core.data.termsconditions.TermsAndConditionsRepository
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository

class TermsViewModel(private val userRepository: UserRepository,
                     private val termsRepository: TermsAndConditionsRepository) : ViewModel() {

    var disposable: Disposable? = null

    fun getDocuments(): LiveData<Resource<List<TermsAndConditions>>> {
        return termsRepository.getDocuments()
    }

    /**
     * The repository call runs on the io scheduler and its result arrives on the main thread.
     * Subscribing starts the work, since a Single is lazy.
     */
    fun getTermsStatus(): Single<Boolean> {
        return termsRepository.getTermsStatus()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
    }

    fun acceptDocs(docs: List<String>): Disposable {
        return termsRepository.acceptDocs(docs)
    }

    /**
     * The getter maps a fresh repository LiveData on every access. Callers should read it once and
     * keep that reference for observing.
     */
    val user: LiveData<User?>
        get() = userRepository.load().map { extractUser(it) }

    /**
     * Returns the resource's data as it is, which may be null.
     */
    private fun extractUser(resource: Resource<User>): User? = resource.data
}

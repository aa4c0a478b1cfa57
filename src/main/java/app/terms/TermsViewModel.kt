package app.terms

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import ic.a_2
import io.parking.core.data.Resource
import io.parking.core.data.termsconditions.TermsAndConditions
import io.parking.core.data.termsconditions.TermsAndConditionsRepository
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import jb.v_2
import nb.c_2

class TermsViewModel(private val userRepository: UserRepository,
                     private val termsRepository: TermsAndConditionsRepository) : ViewModel() {

    var disposable: c_2? = null

    fun getDocuments(): LiveData<Resource<List<TermsAndConditions>>> {
        return termsRepository.getDocuments()
    }

    fun getTermsStatus(): v_2<Boolean> {
        return termsRepository.getTermsStatus()
                .k(mb.a_2.a())
                .p(a_2.c())
    }

    fun acceptDocs(docs: List<String>): c_2 {
        return termsRepository.acceptDocs(docs)
    }

    /**
     * Each read calls load() again and returns a new mapped LiveData, so observers should read it
     * once.
     */
    val user: LiveData<User>
        get() = Transformations.map(userRepository.load()) { extractUser(it) }

    /**
     * Null whenever the resource carries no data.
     */
    private fun extractUser(resource: Resource<User>): User? = resource.data
}

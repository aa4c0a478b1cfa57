/*
 * Wraps the repository's PayPal token LiveData and mirrors its LOADING state into loadingState,
 * which starts false.
 */
package app.paypal

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.ViewModel
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.user.PayPalToken
import io.parking.core.data.user.UserRepository

class PayPalViewModel(private val repository: UserRepository) : ViewModel() {

    val loadingState: MutableLiveData<Boolean> = MutableLiveData()

    init {
        loadingState.postValue(false)
    }

    /**
     * The map runs once per emission, and only while the result is observed; postValue applies
     * asynchronously.
     */
    fun fetchPayPalToken(): LiveData<Resource<PayPalToken>> =
        repository.getPayPalToken().map {
            when (it.status) {
                Status.LOADING -> loadingState.postValue(true)
                else -> loadingState.postValue(false)
            }
            it
        }
}

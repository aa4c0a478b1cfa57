/*
 * A view model that only forwards PayPal deletion to the user repository.
 */
package app.paypal2

import androidx.lifecycle.ViewModel

import io.parking.core.data.user.UserRepository

class PayPalViewModel(private val repository: UserRepository) : ViewModel(){
    fun deletePayPal() = repository.deletePayPal()
}

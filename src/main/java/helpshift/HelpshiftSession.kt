package helpshift

import io.parking.core.data.user.User

/**
 * The user the support chat is identified as; none when signed out.
 */
object HelpshiftSession {

    var user: User? = null
        private set

    fun login(user: User) {
        this.user = user
    }

    fun logout() {
        user = null
    }
}

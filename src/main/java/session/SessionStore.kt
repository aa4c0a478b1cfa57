package session

import io.parking.core.data.user.User

/**
 * The signed-in user of this run of the app.
 */
object SessionStore {

    var user: User? = null
        private set

    fun store(user: User) {
        this.user = user
    }

    fun clear() {
        user = null
    }
}

/**
 * Forgets the signed-in session on sign-out.
 */
object SessionCleaner {
    fun clear() = SessionStore.clear()
}

package io.parking.core.data.user

import androidx.lifecycle.LiveData
import io.parking.core.data.AppExecutors
import io.parking.core.data.NetworkBoundResource
import io.parking.core.data.NetworkUnboundResource
import io.parking.core.data.Resource
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.auth.PCIToken
import io.parking.core.data.user.UserService.UserUpdates
import io.reactivex.Completable
import io.reactivex.Single
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * The signed-in user, cached in the database. Loads show the stored user first and refresh it from
 * the server when asked to, or when none is stored.
 */
class UserRepository(
    private val appExecutors: AppExecutors,
    private val userService: UserService,
    private val userDao: UserDao
) {

    /**
     * The stored user's id; fails while no user is stored.
     */
    val userId: Single<Long>
        get() = userDao.getUserId()

    @get:JvmName("userIdLiveDataProperty")
    val userIdLiveData: LiveData<Long>
        get() = userDao.getUserIdLiveData()

    fun getUserIdLiveData(): LiveData<Long> = userDao.getUserIdLiveData()

    fun load(refresh: Boolean = false): LiveData<Resource<User>> {
        return object : NetworkBoundResource<User, User>(appExecutors) {
            override fun saveCallResult(item: User) = userDao.save(item)

            override fun shouldFetch(data: User?): Boolean = refresh || data == null

            override fun loadFromDb(): LiveData<User?> = userDao.load()

            override fun createCall(): LiveData<ApiResponse<User>> = userService.getUser()
        }.asLiveData()
    }

    /**
     * Fetches the user and stores it. When the server cannot be reached the stored user comes back
     * with the error.
     */
    suspend fun loadAsync(): Resource<User> = withContext(Dispatchers.IO) {
        try {
            val user = userService.fetchUser()
            userDao.save(user)
            Resource.success(user)
        } catch (e: Exception) {
            Resource.error(e.message, userDao.getUser(), Resource.Error((e as? HttpException)?.code() ?: 500))
        }
    }

    /**
     * Fetches the user after login, stores it, then hands it to [onSaved].
     */
    fun save(onSaved: (User) -> Unit): Completable {
        return userService.getUserAsync()
            .doOnSuccess { user ->
                userDao.save(user)
                onSaved(user)
            }
            .ignoreElement()
    }

    /**
     * On success the stored user takes the changed contact fields.
     */
    fun update(updates: UserUpdates): LiveData<Resource<UserUpdates>> {
        return object : NetworkUnboundResource<UserUpdates>(appExecutors) {
            override fun createCall(): LiveData<ApiResponse<UserUpdates>> = userService.update(updates)

            override fun saveCallResult(body: UserUpdates?) {
                val user = userDao.getUser() ?: return
                val changes = body ?: updates
                userDao.save(
                    user.copy(
                        firstName = changes.firstName ?: user.firstName,
                        lastName = changes.lastName ?: user.lastName,
                        phone = changes.phone ?: user.phone,
                        email = changes.email ?: user.email,
                        settings = changes.userSettings ?: updates.userSettings ?: user.settings
                    )
                )
            }
        }.asLiveData()
    }

    fun deleteAccount(): LiveData<Resource<Unit>> {
        return object : NetworkUnboundResource<Unit>(appExecutors) {
            override fun createCall(): LiveData<ApiResponse<Unit>> = userService.deleteAccount()
        }.asLiveData()
    }

    fun getPayPalToken(): LiveData<Resource<PayPalToken>> {
        return object : NetworkUnboundResource<PayPalToken>(appExecutors) {
            override fun createCall(): LiveData<ApiResponse<PayPalToken>> = userService.getPayPalToken()
        }.asLiveData()
    }

    fun deletePayPal(): LiveData<Resource<Unit>> {
        return object : NetworkUnboundResource<Unit>(appExecutors) {
            override fun createCall(): LiveData<ApiResponse<Unit>> = userService.deletePayPal()
        }.asLiveData()
    }

    /**
     * The card vault token for the signed-in user.
     */
    suspend fun getPCITokenAsync(): Resource<PCIToken> = withContext(Dispatchers.IO) {
        try {
            Resource.success(userService.getPCIToken())
        } catch (e: Exception) {
            Resource.error(e.message, null, Resource.Error((e as? HttpException)?.code() ?: 500))
        }
    }
}

/*
 * Keeps tokens in SharedPreferences as Gson JSON, keyed by each token's type string. load(type)
 * reads back what save wrote under that key, and clear drops the three types TokenClient stores.
 */
package io.parking.core.data.auth

import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson
import java.util.NoSuchElementException
import io.reactivex.Completable
import io.reactivex.Maybe

class TokenRepositoryImpl(
    private val sharedPreferences: SharedPreferences
) : TokenRepository {
    override fun save(vararg token: Token): Completable {
        return Completable.create { emitter ->
            sharedPreferences.edit {
                // All tokens share one edit, so a later token with the same type overwrites an
                // earlier one.
                token.forEach {
                    val json = Gson().toJson(it)
                    putString(it.type, json)
                }
            }

            emitter.onComplete()
        }
    }

    override fun load(type: String): Maybe<Token> {
        return Maybe.create { emitter ->
            val tokenJson = sharedPreferences
                .getString(type, null)

            if (tokenJson != null) {
                val token: Token = Gson().fromJson(tokenJson, Token::class.java)
                emitter.onSuccess(token)
            } else {
                // A missing key fails with NoSuchElementException instead of completing empty.
                emitter.onError(NoSuchElementException("Token does not exist"))
            }
        }
    }

    override fun clear(): Completable {
        return Completable.create { emitter ->
            sharedPreferences.edit {
                remove("access_token")
                remove("refresh_token")
                remove("id_token")
            }

            emitter.onComplete()
        }
    }

}

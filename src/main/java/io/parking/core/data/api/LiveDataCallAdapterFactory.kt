/*
 * Retrofit asks get about each service method's return type, and only LiveData<ApiResponse<X>> is
 * accepted, X becoming the body type Retrofit converts. adapt wraps each Call in a LiveData that
 * enqueues it on first activation. It then posts an ApiResponse built from the response with
 * errorParser, or from the failure's throwable.
 */
package io.parking.core.data.api

import androidx.lifecycle.LiveData
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Lets Retrofit services return LiveData<ApiResponse<T>>. The call starts when the LiveData
 * first becomes active and its single result is posted once.
 */
class LiveDataCallAdapterFactory(
    private val errorParser: ErrorParser = BasicErrorParser()
) : CallAdapter.Factory() {

    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        // Null tells Retrofit to try its other factories for this return type.
        if (getRawType(returnType) != LiveData::class.java) return null
        val observableType = getParameterUpperBound(0, returnType as ParameterizedType)
        // A LiveData of anything but ApiResponse fails service setup with
        // IllegalArgumentException.
        require(getRawType(observableType) == ApiResponse::class.java) { "type must be ApiResponse" }
        require(observableType is ParameterizedType) { "ApiResponse must be parameterized" }
        // E.g. LiveData<ApiResponse<User>> gives User as the response type.
        return LiveDataCallAdapter<Any>(getParameterUpperBound(0, observableType), errorParser)
    }

    private class LiveDataCallAdapter<R>(
        private val responseType: Type,
        private val errorParser: ErrorParser
    ) : CallAdapter<R, LiveData<ApiResponse<R>>> {

        override fun responseType(): Type = responseType

        override fun adapt(call: Call<R>): LiveData<ApiResponse<R>> = object : LiveData<ApiResponse<R>>() {
            private val started = AtomicBoolean(false)

            override fun onActive() {
                super.onActive()
                // compareAndSet makes the call run once even when observers leave and return; a
                // later activation gets the last posted value.
                if (started.compareAndSet(false, true)) {
                    call.enqueue(object : Callback<R> {
                        override fun onResponse(call: Call<R>, response: Response<R>) {
                            // postValue works from whichever thread the callback arrives on.
                            postValue(ApiResponse(response, errorParser))
                        }

                        override fun onFailure(call: Call<R>, throwable: Throwable) {
                            postValue(ApiResponse(throwable))
                        }
                    })
                }
            }
        }
    }
}

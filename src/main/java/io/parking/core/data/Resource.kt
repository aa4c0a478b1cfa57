/*
 * Wraps a value with a LOADING, SUCCESS or ERROR status, an optional message and an optional error
 * code, and the companion factories build each state. Equality and hashing compare status, message
 * and data only, so two errors that differ only in code are equal.
 */
package io.parking.core.data

class Resource<T>(
    val status: Status,
    val data: T? = null,
    val message: String? = null,
    val error : Error? = null
) {
    class Error(val code: Int){
        fun isServerError(): Boolean {
            // The range is inclusive, so 600 counts as a server error and 499 does not.
            return code in 500..600
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val resource = other as Resource<*>

        if (status != resource.status) return false
        // Messages match when both are null or both are equal strings.
        if (if (message != null) message != resource.message else resource.message != null) return false
        return if (data != null) data == resource.data else resource.data == null

    }

    override fun hashCode(): Int {
        var result = status.hashCode()
        result = 31 * result + (message?.hashCode() ?: 0)
        result = 31 * result + (data?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Resource{" +
                "status=" + status +
                ", message='" + message + '\''.toString() +
                ", body=" + data +
                '}'.toString()
    }

    companion object {
        fun <T> success(data: T?): Resource<T> {
            return Resource(Status.SUCCESS, data, null, null)
        }


        fun <T> error(msg: String?, data: T?, error: Resource.Error?): Resource<T> {
            return Resource(Status.ERROR, data, msg, error)
        }

        fun <T> loading(data: T?): Resource<T> {
            return Resource(Status.LOADING, data, null, null)
        }

    }
}

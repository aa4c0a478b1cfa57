/*
 * Loads and saves values of type T by directory and file name; either call may throw IOException.
 */
package app.storage

import java.io.IOException

interface BlobStore<T> {
    @Throws(IOException::class)
    fun load(relativeDir: String, fileName: String): T

    @Throws(IOException::class)
    fun save(relativeDir: String, fileName: String, data: T)
}

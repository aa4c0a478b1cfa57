/*
 * Stores byte arrays as files, resolving the directory and the file through FileHelper with the
 * given context before each read or write.
 */
package app.storage

import android.content.Context
import app.files.FileHelper
import java.io.IOException

class FileBlobStore(
    private val context: Context,
    private val fileHelper: FileHelper
) : BlobStore<ByteArray> {

    @Throws(IOException::class)
    override fun load(relativeDir: String, fileName: String): ByteArray {
        val dir = fileHelper.getDirectory(context, relativeDir)
        val file = fileHelper.getFile(dir, fileName)
        // A missing file loads as an empty array instead of throwing; save replaces the file's
        // whole contents.
        return if (!file.exists()) ByteArray(0) else file.readBytes()
    }

    @Throws(IOException::class)
    override fun save(relativeDir: String, fileName: String, data: ByteArray) {
        val dir = fileHelper.getDirectory(context, relativeDir)
        val file = fileHelper.getFile(dir, fileName)
        file.writeBytes(data)
    }
}

package app.files

import android.content.Context
import java.io.File
import java.io.IOException

/**
 * Files of the app's private storage.
 */
class FileHelper {

    /**
     * The directory under the app's files directory, created when missing.
     */
    @Throws(IOException::class)
    fun getDirectory(context: Context, relativeDir: String): File {
        val dir = File(context.filesDir, relativeDir)
        if (!dir.exists() && !dir.mkdirs()) throw IOException("Could not create $dir")
        return dir
    }

    fun getFile(dir: File, fileName: String): File = File(dir, fileName)
}

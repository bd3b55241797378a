/*
 * Writes a string as the whole file at a path, creating missing parent directories first; returns
 * false only when the file can't be created.
 */
package com.prinevia.popularscience.utils

import java.io.File

object FileIOUtils {

    @JvmStatic
    fun writeFileFromString(path: String, content: String): Boolean {
        val file = File(path)
        if (!FileUtil.createOrExistsFile(file)) return false
        file.writeText(content)
        return true
    }
}

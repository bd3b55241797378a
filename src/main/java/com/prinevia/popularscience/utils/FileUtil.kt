/*
 * File helpers over java.io.File that report results as Booleans: create-or-exists calls count an
 * existing path of the wrong kind as failure, deletes count an absent path as success, and rename
 * stays in the same directory.
 */
package com.prinevia.popularscience.utils

import android.os.Environment
import java.io.File

object FileUtil {

    /**
     * 外部存储剩余空间, 单位 MB
     */
    @JvmStatic
    fun getSDCardFreeSize(): Long = Environment.getExternalStorageDirectory().freeSpace / 1024 / 1024

    @JvmStatic
    fun createOrExistsDir(path: String): Boolean {
        val dir = File(path)
        return if (dir.exists()) dir.isDirectory else dir.mkdirs()
    }

    @JvmStatic
    fun createOrExistsFile(file: File): Boolean {
        if (file.exists()) return file.isFile
        // A null parent (a bare relative name) skips directory creation; only a failed mkdirs
        // stops here.
        if (file.parentFile?.let { createOrExistsDir(it.path) } == false) return false
        return file.createNewFile()
    }

    @JvmStatic
    fun isFileExists(file: File): Boolean = file.exists()

    @JvmStatic
    fun isFile(path: String): Boolean = File(path).isFile

    @JvmStatic
    fun deleteFile(path: String): Boolean = deleteFile(File(path))

    /**
     * A directory given here returns false and is left in place; deleteDir removes directories
     * with their contents.
     */
    @JvmStatic
    fun deleteFile(file: File): Boolean = !file.exists() || (file.isFile && file.delete())

    @JvmStatic
    fun deleteDir(path: String): Boolean {
        val dir = File(path)
        return !dir.exists() || (dir.isDirectory && dir.deleteRecursively())
    }

    /**
     * 同一目录下改名
     */
    @JvmStatic
    fun rename(path: String, newName: String): Boolean {
        val file = File(path)
        if (!file.exists()) return false
        val dest = File(file.parentFile, newName)
        // An existing target name returns false instead of being overwritten.
        return !dest.exists() && file.renameTo(dest)
    }
}

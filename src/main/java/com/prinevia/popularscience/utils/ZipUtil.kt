/*
 * Extracts zip archives into a directory, either from a file path (decompress catches every
 * exception and returns false) or from an open stream (unzip lets errors propagate); both write
 * each entry through save.
 */
package com.prinevia.popularscience.utils

import java.io.File
import java.io.InputStream
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

object ZipUtil {

    /**
     * 解压 zip 文件到 dir, 不是 zip 或出错返回 false
     */
    @JvmStatic
    fun decompress(zip: String, dir: String): Boolean = try {
        ZipFile(zip).use { zf ->
            for (e in zf.entries()) zf.getInputStream(e).use { save(dir, e.name, e.isDirectory, it) }
        }
        true
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }

    fun unzip(input: InputStream, dir: String) {
        ZipInputStream(input).use { zin ->
            var e = zin.nextEntry
            while (e != null) {
                // zin itself is passed because a ZipInputStream reads only to the end of the
                // current entry; save must not close it.
                save(dir, e.name, e.isDirectory, zin)
                e = zin.nextEntry
            }
        }
    }

    /**
     * Directory entries only create the folder; file entries create their parent first, since an
     * archive need not list directories before their files.
     */
    private fun save(dir: String, name: String, isDir: Boolean, input: InputStream) {
        val out = File(dir, name)
        if (isDir) {
            out.mkdirs()
        } else {
            out.parentFile?.mkdirs()
            out.outputStream().use { input.copyTo(it) }
        }
    }
}

/*
 * Streams a file through MD5 in 8 KB chunks and returns the 32-character lowercase hex digest, or
 * an empty string when the path isn't a regular file.
 */
package com.prinevia.popularscience.utils

import java.io.File
import java.security.MessageDigest

object MD5Util {

    /**
     * 文件的 MD5 (小写十六进制), 读不到返回 ""
     */
    @JvmStatic
    fun getFileMD5ToString(path: String): String {
        val file = File(path)
        if (!file.isFile) return ""
        val md = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buf = ByteArray(8192)
            var n = input.read(buf)
            while (n != -1) {
                md.update(buf, 0, n)
                n = input.read(buf)
            }
        }
        // %02x keeps leading zeros, so byte 0x0A becomes "0a", not "a".
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}

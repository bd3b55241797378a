package com.prinevia.popularscience.utils

import android.content.Context

object AssetIOUtil {

    /**
     * 把 assets 里的 zip 解压到 outDir
     */
    @JvmStatic
    fun UnZipAssetsFolder(context: Context, assetName: String, outDir: String) {
        context.assets.open(assetName).use { ZipUtil.unzip(it, outDir) }
    }
}

// Stands in for the maker's video-player library (com.garvabex.videoplayer): keeps the global VideoViewConfig.
package com.garvabex.videoplayer.player

object VideoViewManager {
    private var config: VideoViewConfig? = null

    @JvmStatic
    fun setConfig(config: VideoViewConfig) {
        this.config = config
    }

    @JvmStatic
    fun getConfig(): VideoViewConfig = config ?: VideoViewConfig.newBuilder().build().also { config = it }
}

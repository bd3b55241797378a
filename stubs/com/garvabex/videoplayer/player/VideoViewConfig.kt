// Stands in for the maker's video-player library (com.garvabex.videoplayer): the global player settings.
package com.garvabex.videoplayer.player

import com.garvabex.videoplayer.ijk.IjkPlayerFactory

class VideoViewConfig private constructor(val playerFactory: PlayerFactory, val usingSurfaceView: Boolean) {

    class Builder {
        private var playerFactory: PlayerFactory? = null
        private var usingSurfaceView = false

        fun setPlayerFactory(factory: PlayerFactory) = apply { playerFactory = factory }
        fun setUsingSurfaceView(using: Boolean) = apply { usingSurfaceView = using }
        fun build() = VideoViewConfig(playerFactory ?: IjkPlayerFactory.create(), usingSurfaceView)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

// Stands in for the maker's video-player library (com.garvabex.videoplayer.ijk): the IjkPlayer factory,
// here producing Android's own MediaPlayer.
package com.garvabex.videoplayer.ijk

import android.content.Context
import android.media.MediaPlayer
import com.garvabex.videoplayer.player.PlayerFactory

class IjkPlayerFactory : PlayerFactory {
    override fun createPlayer(context: Context) = MediaPlayer()

    companion object {
        @JvmStatic
        fun create() = IjkPlayerFactory()
    }
}

// Stands in for the maker's video-player library (com.garvabex.videoplayer): makes the player VideoView plays with.
package com.garvabex.videoplayer.player

import android.content.Context
import android.media.MediaPlayer

interface PlayerFactory {
    fun createPlayer(context: Context): MediaPlayer
}

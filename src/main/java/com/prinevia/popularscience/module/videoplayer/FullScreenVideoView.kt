/*
 * Keeps the screen awake while this player is shown and lays it out full screen with the status
 * and navigation bars hidden. Sticky immersive mode brings the bars back only briefly on a swipe.
 */
package com.prinevia.popularscience.module.videoplayer

import android.content.Context
import android.util.AttributeSet
import com.garvabex.videoplayer.player.VideoView

/**
 * 全屏播放的VideoView：铺满屏幕并隐藏状态栏、导航栏。
 */
class FullScreenVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    VideoView(context, attrs) {

    init {
        keepScreenOn = true
        systemUiVisibility = (SYSTEM_UI_FLAG_FULLSCREEN or SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or SYSTEM_UI_FLAG_IMMERSIVE_STICKY or SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
    }
}

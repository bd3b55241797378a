/*
 * Overlays the full-screen player with a chapter list built once at creation, optional D-pad
 * seeking and a one-time fallback between two playback URLs. setActivity locks the host to
 * landscape and canSeek turns key seeking on. setCircuitPlayUrl arms the fallback, which
 * onPlayError uses when the player reports an error. After release drops the activity and URLs,
 * errors no longer switch.
 */
package com.prinevia.popularscience.module.videoplayer

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import com.garvabex.videoplayer.player.VideoView
import com.prinevia.popularscience.R
import com.prinevia.popularscience.comondata.ChapterInfos
import com.prinevia.popularscience.extention.checkScheme

/**
 * 全屏播放的控制层：标题、章节列表（rl_chapter，由iv_chapter打开）、遮罩；播放出错时切换备用地址。
 */
class FullScreenController @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), VideoView.PlayErrorListener {

    var rl_chapter: RelativeLayout? = null
    var iv_chapter: ImageView? = null
    private var mActivity: Activity? = null
    private var mCanSeek = false
    private var mCircuitUrls: Array<String>? = null
    private var mSwitched = false

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_fullscreen_controller, this, true)
        rl_chapter = findViewById(R.id.rl_chapter)
        iv_chapter = findViewById(R.id.iv_chapter)
        //本单元的章节
        val names = ChapterInfos.getCurrentChapterInfo()?.map {
            (if (it.isFinish()) "✔ " else "") + (it.info?.name ?: "")
        } ?: emptyList()
        findViewById<ListView>(R.id.lv_chapter).adapter =
            ArrayAdapter(context, android.R.layout.simple_list_item_1, names)
    }

    fun setActivity(activity: Activity) {
        mActivity = activity
        //横屏播放
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }

    fun canSeek(canSeek: Boolean) {
        mCanSeek = canSeek
    }

    fun setCircuitPlayUrl(url1: String, url2: String) {
        mCircuitUrls = arrayOf(url1, url2)
        // Resets the one-switch guard so each new pair of URLs gets its own fallback.
        mSwitched = false
    }

    //一个地址播放出错，换另一个地址重新播放（只换一次）
    override fun onPlayError(videoView: VideoView, what: Int) {
        val urls = mCircuitUrls ?: return
        if (mSwitched) return
        val other = when (videoView.url) {
            checkScheme(urls[0]) -> urls[1]
            checkScheme(urls[1]) -> urls[0]
            else -> return
        }
        mSwitched = true
        videoView.setUrl(checkScheme(other))
        videoView.startPlay()
    }

    //左右键快退、快进10秒
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val videoView = parent as? VideoView
        // Returning false lets the key pass on when seeking is off or the parent is not a
        // VideoView.
        if (!mCanSeek || videoView == null) return false
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> { videoView.seekTo(videoView.currentPosition - 10000); true }
            KeyEvent.KEYCODE_DPAD_RIGHT -> { videoView.seekTo(videoView.currentPosition + 10000); true }
            else -> false
        }
    }

    fun release() {
        mActivity = null
        mCircuitUrls = null
    }
}

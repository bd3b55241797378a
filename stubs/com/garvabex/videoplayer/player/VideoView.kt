// Stands in for the maker's video-player library (com.garvabex.videoplayer): the player view.
// Plays through android.media.MediaPlayer (made by the configured PlayerFactory) on a TextureView or SurfaceView.
package com.garvabex.videoplayer.player

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout

open class VideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    interface VideoCompleteListener {
        fun onVideoPlayCompleted()
    }

    /** A controller implementing this hears playback errors (set by setVideoController). */
    interface PlayErrorListener {
        fun onPlayError(videoView: VideoView, what: Int)
    }

    var url: String? = null
        private set
    private var player: MediaPlayer? = null
    private var prepared = false
    private var completeListener: VideoCompleteListener? = null
    private var errorListener: PlayErrorListener? = null
    private var controller: View? = null
    private var scaleType = 0
    private var surface: Surface? = null
    private var surfaceHolder: SurfaceHolder? = null
    private var paused = false
    private val mainHandler = Handler(Looper.getMainLooper())
    private val renderView: View

    init {
        setBackgroundColor(0xFF000000.toInt())
        renderView = if (VideoViewManager.getConfig().usingSurfaceView) {
            SurfaceView(context).apply {
                holder.addCallback(object : SurfaceHolder.Callback {
                    override fun surfaceCreated(h: SurfaceHolder) { surfaceHolder = h; player?.setDisplay(h) }
                    override fun surfaceChanged(h: SurfaceHolder, f: Int, w: Int, ht: Int) {}
                    override fun surfaceDestroyed(h: SurfaceHolder) { surfaceHolder = null; player?.setDisplay(null) }
                })
            }
        } else {
            TextureView(context).apply {
                surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                        surface = Surface(st); player?.setSurface(surface)
                    }
                    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
                    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                        player?.setSurface(null); surface?.release(); surface = null; return true
                    }
                    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
                }
            }
        }
        addView(renderView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
    }

    fun setUrl(url: String?) {
        this.url = url
    }

    /** Plays the current url from the start (a new MediaPlayer each time). */
    fun startPlay() {
        release()
        val mp = VideoViewManager.getConfig().playerFactory.createPlayer(context)
        player = mp
        mp.setOnPreparedListener { prepared = true; requestLayout(); it.start() }
        mp.setOnCompletionListener { completeListener?.onVideoPlayCompleted() }
        mp.setOnErrorListener { _, what, _ -> fail(what); true }
        surface?.let { mp.setSurface(it) }
        surfaceHolder?.let { mp.setDisplay(it) }
        try {
            mp.setDataSource(url)
            mp.prepareAsync()
        } catch (e: Exception) {
            // Reported later, like the player's own errors.
            mainHandler.post { if (player === mp) fail(MediaPlayer.MEDIA_ERROR_UNKNOWN) }
        }
    }

    private fun fail(what: Int) {
        release()
        errorListener?.onPlayError(this, what)
    }

    fun pause() {
        if (prepared && player?.isPlaying == true) { player?.pause(); paused = true }
    }

    /** Goes on after pause(). */
    fun resume() {
        if (prepared && paused) { player?.start(); paused = false }
    }

    fun seekTo(ms: Int) {
        if (prepared) player?.seekTo(maxOf(0, ms))
    }

    val currentPosition: Int
        get() = if (prepared) player?.currentPosition ?: 0 else 0

    fun release() {
        player?.release()
        player = null
        prepared = false
        paused = false
    }

    fun setVideoController(controller: View?) {
        this.controller?.let { removeView(it) }
        this.controller = controller
        errorListener = controller as? PlayErrorListener
        controller?.let { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
    }

    /** 1: 16:9 picture; otherwise the video's own ratio. */
    fun setScreenScaleType(type: Int) {
        scaleType = type
        requestLayout()
    }

    fun setVideoCompleteListener(listener: VideoCompleteListener?) {
        completeListener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val p = player
        val ratio = if (scaleType == 1) 16f / 9
            else if (prepared && p != null && p.videoHeight > 0) p.videoWidth.toFloat() / p.videoHeight else 0f
        if (ratio <= 0f || measuredWidth == 0 || measuredHeight == 0) return
        var w = measuredWidth
        var h = (w / ratio).toInt()
        if (h > measuredHeight) { h = measuredHeight; w = (h * ratio).toInt() }
        renderView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
    }
}

// Stands in for the maker's video-player library (com.garvabex.videoplayer.ui): the base player screen.
package com.garvabex.videoplayer.ui

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.garvabex.videoplayer.player.VideoView

abstract class BaseActivity<T : VideoView> : AppCompatActivity() {

    protected lateinit var mVideoView: T

    abstract fun getContentView(): View

    abstract fun getTitleResId(): Int

    abstract fun initView()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getContentView())
        setTitle(getTitleResId())
        initView()
    }

    override fun onResume() {
        super.onResume()
        if (::mVideoView.isInitialized) mVideoView.resume()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (::mVideoView.isInitialized) mVideoView.release()
    }
}

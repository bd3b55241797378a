/*
 * Sets RetrofitManager.baseUrl and registers the two route paths this app opens through
 * RouterEnter.
 */
package com.prinevia.popularscience

import android.app.Application
import com.garvabex.parents.net.RetrofitManager
import com.garvabex.parents.router.RouterEnter
import com.prinevia.popularscience.module.ide.WebTestActivity
import com.prinevia.popularscience.module.videoplayer.ScreenVideoPlayerActivity

/**
 * app 自己的初始化: 服务器地址和路由
 */
class AppInit(private val application: Application) {

    /**
     * Must run before the first getService1, which builds from baseUrl, and before any push to
     * these paths, which otherwise only logs and returns.
     */
    fun init() {
        // 可由 -Dpopularscience.baseUrl 指向别的服务器
        RetrofitManager.baseUrl = System.getProperty("popularscience.baseUrl")
            ?: application.getString(R.string.base_url)
        RouterEnter.register("/video/screen", ScreenVideoPlayerActivity::class.java)
        RouterEnter.register("/web/test", WebTestActivity::class.java)
    }
}

/*
 * Base screen that builds its view from a subclass layout id, injects routed arguments, lays a
 * tinting overlay over the content for the eye-protection mode and colours the status bar. A
 * NetWatchdog started in onCreate and stopped in onDestroy reports connectivity. Its callbacks
 * show optional toasts and forward to the abstract hooks that subclasses implement. In debug
 * builds, lifecycle and touch events are also passed to Bugtags.
 */
package com.garvabex.parents.pattern

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import com.alibaba.android.arouter.launcher.ARouter
import com.bugtags.library.Bugtags
import com.garvabex.parents.base.AppParamsImpl
import com.garvabex.parents.base.LoadingView
import com.garvabex.parents.base.impl.IActivity
import com.garvabex.parents.base.statusbar.StatusBarSetting
import com.garvabex.parents.base.user.PreferenceHelper
import com.garvabex.parents.common.util.ToastUtil
import me.yokeyword.fragmentation.SupportActivity

/**
 * 功能简述:Activity的基类
 * @see IActivity
 *
 */
abstract class BaseActivity : SupportActivity(), IActivity {
    var activity: Activity? = null
    /**
     * Created on first use in onCreate, where watching starts; onDestroy stops it.
     */
    private val watchdog by lazy {
        NetWatchdog(this)
    }

    abstract fun beforeOnCreat()
    abstract fun getContentViewLayoutId(): Int

    abstract fun onNetUnConnected()

    abstract fun onNetReConnected(isReconnect: Boolean)

    abstract fun onWifiTo4G()

    abstract fun on4GToWifi()

    private val loading by lazy { LoadingView(this) }
    private val eyeView by lazy { FrameLayout(this) }
    /**
     * Delegated to PreferenceHelper under this key with default false; onCreate reads it to
     * re-apply the tint when a screen opens.
     */
    var eyeToggleFlag: Boolean by PreferenceHelper("eye_save_model_toggle_flag", false)
    /**
     * When false, the watchdog callbacks below still forward to the hooks but skip their toasts.
     */
    var openWatchdogToast = true

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so subclasses can act before the base activity initialises
        // anything.
        beforeOnCreat()
        super.onCreate(savedInstanceState)
        activity = this
        beforeSetContentView(savedInstanceState)
        // initEye must follow this line, because it appends the overlay to android.R.id.content;
        // being added last, the overlay is drawn above the inflated layout.
        setContentView(View.inflate(this, this.getContentViewLayoutId(), null))
        ARouter.getInstance().inject(this)
        initEye()
        if (eyeToggleFlag) {
            eyeSaveModelToggle(true)
        }
        StatusBarSetting.setStatusBarColor(this, getStatusBarColor())
        StatusBarSetting.setStatusBarMode(this, true)
        watchdog.startWatch()
        watchdog.setNetConnectedListener(object : NetWatchdog.NetConnectedListener {
            override fun onReNetConnected(isReconnect: Boolean) {
                // Calls with isReconnect false are ignored, so neither a toast nor
                // onNetReConnected follows.
                if (isReconnect) {
                    if (openWatchdogToast) {
                        ToastUtil.showToast("网络重新连接成功")
                    }
                    onNetReConnected(isReconnect)
                }

            }

            override fun onNetUnConnected() {
                if (openWatchdogToast) {
                    ToastUtil.showToast("当前网络异常,请检查网络设置")
                }
                this@BaseActivity.onNetUnConnected()
            }
        })
        watchdog.setNetChangeListener(object : NetWatchdog.NetChangeListener {
            override fun onWifiTo4G() {
                this@BaseActivity.onWifiTo4G()
            }

            override fun on4GToWifi() {
                this@BaseActivity.on4GToWifi()
            }

            // Left empty, so subclasses learn of lost connectivity only through onNetUnConnected.
            override fun onNetDisconnected() {

            }
        })

    }

    /**
     * 重置为默认配置，使字体大小不随系统字体大小变化
     */
    override fun getResources(): Resources {
        // Each call overwrites the resources' configuration with defaults, including a font scale
        // of 1, so text size does not follow the system font setting.
        val super_res = super.getResources()
        val configuration = Configuration()
        configuration.setToDefaults()//设置默认
        super_res.updateConfiguration(configuration, super_res.displayMetrics)
        return super_res
    }

    override fun beforeSetContentView(savedInstanceState: Bundle?) {
    }

    override fun onResume() {
        super.onResume()
        if (AppParamsImpl.get().p.isDebug()) {
            Bugtags.onResume(this)
        }
    }

    override fun onPause() {
        super.onPause()
        if (AppParamsImpl.get().p.isDebug()) {
            Bugtags.onPause(this)
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (AppParamsImpl.get().p.isDebug()) {
            Bugtags.onDispatchTouchEvent(this, event)
        }
        return super.dispatchTouchEvent(event)
    }

    open fun getStatusBarColor() = Color.WHITE

    fun setProgressState(isShow: Boolean) {
        if (isShow) {
            loading.show()
            loading.startAnim()
        } else {
            loading.cancel()
            loading.stopAnim()
        }
    }

    fun startApplicationDetailsSettings() {
        ToastUtil.showToast("点击权限，并打开所需权限才可使用")
        val localIntent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
        localIntent.data = Uri.fromParts("package", packageName, null)
        // Request code 123 identifies the result when the user returns from the system app-details
        // settings page for this package.
        startActivityForResult(localIntent, 123)
    }

    /**
     * 获取当前Task中Activity任务数量
     */
    fun getCurrentTaskActivityNumber(): Int {
        // Reads the top task from getRunningTasks(1), so it assumes at least one task is returned.
        return (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getRunningTasks(1)[0].numActivities
    }

    private fun initEye() {
        val rootView = findViewById<ViewGroup>(android.R.id.content)
        eyeView.setBackgroundColor(Color.TRANSPARENT)
        val params = WindowManager.LayoutParams()
        // The overlay fills the whole content area and stays transparent until eyeSaveModelToggle
        // tints it.
        params.flags = 0
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.MATCH_PARENT
        rootView.addView(eyeView, params)
    }

    fun eyeSaveModelToggle(isOpen: Boolean) {
        // The same filter colour tints both the overlay and the status bar; closing restores
        // transparency and the subclass's status bar colour.
        eyeView.setBackgroundColor(if (isOpen) getFilterColor(30) else Color.TRANSPARENT)
        StatusBarSetting.setStatusBarColor(this, if (isOpen) getFilterColor(30) else getStatusBarColor())
    }

    /**
     * Clamps the percent to 10..80, divides it by 80, then raises alpha while red, green and blue
     * fall; for 30 the rate is 0.375, giving argb(67, 128, 116, 37).
     */
    private fun getFilterColor(blueFilterPercent: Int): Int {
        var blueFilterPercent = blueFilterPercent
        if (blueFilterPercent < 10) {
            blueFilterPercent = 10
        } else if (blueFilterPercent > 80) {
            blueFilterPercent = 80
        }
        val rate = blueFilterPercent / 80f
        val a = (rate * 180).toInt()
        val r = (200 - rate * 190).toInt()
        val g = (180 - rate * 170).toInt()
        val b = (60 - rate * 60).toInt()
        return Color.argb(a, r, g, b)
    }

    override fun finish() {
        getCurrentTaskActivityNumber()
        super.finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the loading view as well as hiding it, and stops the network watch started in
        // onCreate.
        loading.destroyView()
        loading.cancel()
        watchdog.stopWatch()
    }

}

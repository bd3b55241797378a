/*
 * Sets up process-wide state when the app process starts. The application and its context are
 * stored in companion fields so other code can reach them. App params are registered, then
 * routing, the video player, image loading, crash reporting and asset unpacking are set up, and
 * the data-tracking kit is started last. attachBaseContext runs before onCreate and installs
 * MultiDex, so classes from secondary dex files can load before any of this setup.
 */
package com.prinevia.popularscience

import android.app.Application
import android.content.Context
import androidx.multidex.MultiDex
import com.alibaba.android.arouter.launcher.ARouter
import com.facebook.drawee.backends.pipeline.Fresco
import com.garvabex.data_track.HTConfigOptions
import com.garvabex.data_track.HTDataTrackKit
import com.garvabex.parents.base.AppParamsImpl
import com.garvabex.parents.base.executor.ThreadPoolManager
import com.garvabex.parents.base.user.UserManager
import com.garvabex.parents.common.CommonKit
import com.garvabex.videoplayer.ijk.IjkPlayerFactory
import com.garvabex.videoplayer.player.VideoViewConfig
import com.garvabex.videoplayer.player.VideoViewManager
import com.prinevia.popularscience.pages.login.util.isUserLogin
import com.prinevia.popularscience.upgrade.IDEUpdateManager
import com.prinevia.popularscience.utils.AssetIOUtil
import com.tencent.bugly.crashreport.CrashReport
import java.io.File
import java.util.UUID
import kotlin.properties.Delegates

class CustomApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // These fields are set before otherInit runs because copyAssetToSdcard's pool task reads
        // `context`, and a Delegates.notNull property throws IllegalStateException if it is read
        // before it is assigned.
        application = this
        context=applicationContext
        sInstance = this
        AppParamsImpl
            .get()
            .initAppParams(CustomAppParams(), CustomAppActions())
        otherInit()
        sence()
    }


    /**
     * Returns the companion's sInstance, which stays null until onCreate has run. This is an
     * instance method, so a caller must already hold an instance to use it.
     */
    fun getInstance(): CustomApplication? {
        return sInstance
    }

    /**
     * 其他组件的初始化
     */
    private fun otherInit() {
        initRouter()
        // AppInit runs after ARouter.init, so anything it sets up can already use routing.
        AppInit(this).init()

        CommonKit.with(this)
        // 配置VideoPlayer
        VideoViewManager.setConfig(
            VideoViewConfig.newBuilder()
                //使用IjkPlayer解码
                .setPlayerFactory(IjkPlayerFactory.create())
                //使用TextureView
                .setUsingSurfaceView(false)
                .build()
        )
        Fresco.initialize(this)
        CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false)
        copyAssetToSdcard()
    }

    private fun initRouter() {
        ARouter.init(this)
    }

    fun copyAssetToSdcard() {
        val dir = File("${IDEUpdateManager.HT_NEW_IDE_BASE_PATH}res/")
        // res/ appears only once both archives are unpacked, so once it exists the unzip is skipped
        // on every later start.
        if (dir.exists()) {
            return
        }
        // Unzipping runs on a pool thread so onCreate does not wait for it. The h5 archive is
        // unpacked before the ide archive, both into assets_temp/, which then becomes res/.
        val temp = File("${IDEUpdateManager.HT_NEW_IDE_BASE_PATH}assets_temp/")
        ThreadPoolManager.getExecutor().execute {
            // res/ is missing here, so an earlier run either never unpacked or stopped before the
            // rename. Clearing assets_temp/ keeps stale files from that run out of the new unpack.
            temp.deleteRecursively()
            AssetIOUtil.UnZipAssetsFolder(
                context,
                "btoc.zip",
                "${temp}/h5"
            )
            AssetIOUtil.UnZipAssetsFolder(
                context,
                "webide.zip",
                "${temp}/ide"
            )
            temp.renameTo(dir)
        }
    }

    /**
     * Starts the tracking kit with debug logging off and automatic event capture configured. If a
     * user is already logged in at startup, the user id is attached so later events carry it.
     */
    fun sence() {
        val configOptions = HTConfigOptions()
        configOptions.debugMode = false //是否开启debug日志打印
        configOptions.setSAServerUrl("https://tracking.example/sa?project=production")
        //配置自动采集事件类型
        configOptions.autoTrackEventType = 8
        HTDataTrackKit.getInstance().initDataTrack(this, "科普编程", configOptions)

        if (isUserLogin(this)) {
            HTDataTrackKit.getInstance().setUserId(UserManager.getInstance().userId)
        }
    }


    companion object {
        var sInstance: CustomApplication? = null
        /**
         * Assigned in onCreate. Reading it earlier, for example from a content provider that is
         * created before the Application's onCreate, throws.
         */
        var context: Context by Delegates.notNull<Context>()
        var application: Application by Delegates.notNull()

        /**
         * Starts at 1 and is shared by the whole process. Nothing in this class changes it.
         */
        var squenceId = 1
        /**
         * Generated once, when the companion is first initialised, so it stays the same for the
         * life of the process. A 36-character UUID with its 4 hyphens removed leaves a
         * 32-character hex string.
         */
        var session = UUID.randomUUID().toString().replace("-", "")

    }

    /**
     * MultiDex.install must run here, before onCreate, so that classes outside the primary dex
     * resolve during the setup in onCreate.
     */
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        MultiDex.install(base)
    }


}

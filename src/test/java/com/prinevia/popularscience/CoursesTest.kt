/*
 * Robolectric tests for the course tab of HomeActivity against the server TestSupport starts. They
 * store a login token in the "token" preferences, open the activity, wait for the unit
 * RecyclerView to bind, and tap buttons in its rows. Taps that need IDE resources start
 * IDEUpgradeService, which the tests build and run by hand to let the flow continue; assertions
 * then read the next started activity and its extras. Other cases cover offline taps, a token the
 * server rejects, and a first-load failure forced by queueing IO work and switching the base URL
 * between batches.
 */
package com.prinevia.popularscience

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.garvabex.parents.net.RetrofitManager
import com.garvabex.parents.net.bean.response.ChapterInfo
import com.google.android.material.tabs.TabLayout
import com.prinevia.popularscience.module.fragment.mytask_fragment
import com.prinevia.popularscience.module.ide.WebTestActivity
import com.prinevia.popularscience.module.main.MainActivity
import com.prinevia.popularscience.module.videoplayer.ScreenVideoPlayerActivity
import com.prinevia.popularscience.upgrade.IDEUpdateManager
import com.prinevia.popularscience.upgrade.IDEUpgradeService
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.ConcurrentLinkedQueue

@RunWith(RobolectricTestRunner::class)
class CoursesTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun up() {
            TestSupport.startServer()
        }
    }

    private val app: Application get() = RuntimeEnvironment.getApplication()
    private var home: ActivityController<HomeActivity>? = null

    @Before
    fun reset() {
        TestSupport.startServer()
        // This upgrade state is static, so it is cleared before each test to keep one test's
        // result from carrying over.
        IDEUpgradeService.h5VersionBean = null
        // 防连点的上次点击时间是静态的, 而每个测试的时钟从头开始
        Class.forName("com.prinevia.popularscience.utils.ClickUtilKt").getDeclaredField("lastClickTime")
            .apply { isAccessible = true }.setLong(null, 0L)
    }

    @After
    fun down() {
        // Resetting here undoes the IO scheduler override even if
        // firstLoadFailureShowsPanelAndRetry fails midway; home is null when a test never opened
        // the activity.
        RxJavaPlugins.reset()
        home?.pause()?.stop()?.destroy()
    }

    private fun login(token: String? = null) {
        // A null token means a real login; a given token such as "stale" is stored without any
        // check.
        val t = token ?: RetrofitManager.getService1().login("13800000001", "Abc12345").blockingFirst().data!!.token!!
        app.getSharedPreferences("token", 0).edit().putString("token", t).commit()
    }

    private fun openHome(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).also { home = it }.setup().get()

    private fun units(a: HomeActivity) = a.findViewById<RecyclerView>(R.id.mytask_rv)

    /**
     * The first mytask_fragment among the activity's fragments; requireView throws once its view
     * is gone.
     */
    private fun task(a: HomeActivity) = a.supportFragmentManager.fragments.filterIsInstance<mytask_fragment>().first().requireView()

    private fun row(a: HomeActivity, row: Int): View {
        // Rows are bound only after layout, so the holder is polled for before use.
        TestSupport.waitFor { units(a).findViewHolderForAdapterPosition(row) != null }
        return units(a).findViewHolderForAdapterPosition(row)!!.itemView
    }

    private fun tap(a: HomeActivity, row: Int, id: Int) = row(a, row).findViewById<View>(id).performClick()

    /** 点击后的IDE资源检查: 跑起被启动的 IDEUpgradeService, 它向替身服务器取最新版本 */
    private fun runUpgradeService() {
        // Robolectric only records startService, so the recorded intent is replayed into a service
        // built here; startCommand(0, 1) passes flags 0 and start id 1.
        val intent = shadowOf(app).nextStartedService
        Robolectric.buildService(IDEUpgradeService::class.java, intent).create().startCommand(0, 1)
    }

    private fun nextStarted(a: HomeActivity): Intent {
        // Peeking while waiting leaves the intent in place; nextStartedActivity then takes it off
        // the queue.
        TestSupport.waitFor { shadowOf(a).peekNextStartedActivity() != null }
        return shadowOf(a).nextStartedActivity
    }

    // 三个tab, 单元列表来自服务器
    @Test
    fun homeShowsThreeTabsAndUnits() {
        login()
        val a = openHome()
        val tabs = a.findViewById<TabLayout>(R.id.home_tablayout)
        assertEquals(listOf("公益课程", "我的证书", "个人中心"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        // The server returns two units for this account.
        TestSupport.waitFor { units(a).adapter?.itemCount == 2 }
        assertEquals("第一单元 小猫出发", row(a, 0).findViewById<TextView>(R.id.mytask_unit_name).text)
    }

    // 视频入口: 第二单元没学过, 去上课打开第一个视频章节
    @Test
    fun goToClassOpensVideoChapter() {
        login()
        IDEUpgradeService.h5Version = "1.0.1" // 资源已是最新
        val a = openHome()
        tap(a, 1, R.id.mytask_gotoclass)
        runUpgradeService()
        val intent = nextStarted(a)
        assertEquals(ScreenVideoPlayerActivity::class.java.name, intent.component!!.className)
        // The chapter travels as a Serializable ChapterInfo and the unit id as an Int (102 for row
        // 1).
        assertEquals(1005, (intent.getSerializableExtra("chapter") as ChapterInfo).id)
        assertEquals(102, intent.getIntExtra("unit_id", 0))
    }

    // 查看练习先下载IDE资源(进度弹窗), 再打开最后一个编程章节
    @Test
    fun exerciseDownloadsIdeThenOpensWebTest() {
        login()
        val a = openHome()
        tap(a, 0, R.id.mytask_view_exercise)
        runUpgradeService()
        // The download's progress dialog must appear first, and it must be closed by the time the
        // next activity starts.
        TestSupport.waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.ide_upgrade_progress) != null }
        val intent = nextStarted(a)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(WebTestActivity::class.java.name, intent.component!!.className)
        val chapter = intent.getSerializableExtra("chapter") as ChapterInfo
        assertEquals(1004, chapter.id)
        assertEquals("https://course.example.com/hw/1004", chapter.info!!.homeworkProjectUrl)

        // Starting WebTestActivity with the same intent checks that it loads the IDE's local index
        // page with the chapter id as a query parameter.
        val web = Robolectric.buildActivity(WebTestActivity::class.java, intent).setup().get()
        assertEquals("file://" + IDEUpdateManager.HT_NEW_IDE_BASE_PATH + "res/ide/index.html?chapterId=1004",
            shadowOf(web.findViewById<WebView>(R.id.web_test_webview)).lastLoadedUrl)

        // 单元里没有编程章节时查看练习什么也不打开
        a.supportFragmentManager.fragments.filterIsInstance<mytask_fragment>().first()
            .onGetChaptersAndLearnedChapter(listOf(ChapterInfo(1005, "VIDEO")))
        // The intent above was already taken off the queue, so null means nothing new started
        // after this call.
        assertEquals(null, shadowOf(a).nextStartedActivity)
    }

    @Test
    fun offlineTapOnlyToasts() {
        login()
        val a = openHome()
        TestSupport.waitFor { units(a).adapter?.itemCount == 2 }
        // With no active network the tap must only toast, and peeking confirms no service was
        // started.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        tap(a, 0, R.id.mytask_gotoclass)
        assertEquals("当前网络异常,请检查网络设置", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(app).peekNextStartedService())
    }

    @Test
    fun expiredLoginGoesToLoginScreen() {
        // A token the server rejects sends the app back to MainActivity with a toast and leaves
        // the stored token as an empty string.
        login("stale")
        val a = openHome()
        val intent = nextStarted(a)
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals("登录过期，请重新登录！", ShadowToast.getTextOfLatestToast())
        assertEquals("", app.getSharedPreferences("token", 0).getString("token", null))
    }

    // 资料拿到了但单元列表失败: 整页失败面板, 重新加载后出现列表
    @Test
    fun firstLoadFailureShowsPanelAndRetry() {
        login()
        // Every IO-scheduled task lands in this queue instead of running, so the test decides
        // which requests run before and after the URL switch.
        val io = ConcurrentLinkedQueue<Runnable>()
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.from { io.add(it) } }
        val a = openHome()
        while (io.isNotEmpty()) io.poll()!!.run() // 首批请求(资料等)照常
        val good = RetrofitManager.baseUrl
        // Loopback port 9 is expected to refuse, so the queued unit-list call fails with a network
        // error.
        RetrofitManager.baseUrl = "http://127.0.0.1:9/"
        // Idling the main looper handles the first batch's responses so their callbacks can queue
        // the unit-list request.
        shadowOf(Looper.getMainLooper()).idle()
        while (io.isNotEmpty()) io.poll()!!.run() // 单元列表请求连不上
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, task(a).findViewById<View>(R.id.netFailDialog).visibility)
        assertEquals(app.getString(R.string.error_net_exception), task(a).findViewById<TextView>(R.id.netFailReason).text)

        // Reset before the retry so the reload runs on the normal IO scheduler instead of waiting
        // in the queue.
        RxJavaPlugins.reset()
        RetrofitManager.baseUrl = good
        task(a).findViewById<View>(R.id.receiveOk).performClick()
        TestSupport.waitFor { units(a).adapter?.itemCount == 2 }
        assertEquals(View.GONE, task(a).findViewById<View>(R.id.netFailDialog).visibility)
    }
}

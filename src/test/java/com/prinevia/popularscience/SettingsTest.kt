/*
 * Robolectric tests of the personal centre and the settings pages. Each test runs against the
 * reseeded server, and login() stores a real login the same way the login screen does. Pages are
 * built through open, which records each controller so that close can tear them down in reverse
 * order after the test. This stops earlier pages from receiving EventBus events meant for later
 * tests. Navigation is checked by taking the intent the current page started and building the next
 * activity from it, so extras pass along as they do in the app. Each click first advances the main
 * looper one second, and toasts and page closing are awaited through TestSupport.waitFor.
 */
package com.prinevia.popularscience

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.garvabex.parents.base.user.LoginManager
import com.garvabex.parents.net.RetrofitManager
import com.prinevia.popularscience.module.main.MainActivity
import com.prinevia.popularscience.module.setting.*
import com.prinevia.popularscience.pages.login.util.getLoginToken
import com.prinevia.popularscience.pages.login.util.passwordDigest
import com.prinevia.popularscience.pages.login.util.saveLoginUserNameAndPassword
import com.prinevia.popularscience.pages.login.util.setLoginToken
import org.junit.Assert.assertEquals
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

// 个人中心和设置页
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    companion object {
        @BeforeClass @JvmStatic
        fun up() { TestSupport.startServer() }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private val api get() = RetrofitManager.getService1()

    /**
     * Controllers of every activity built in the current test, in the order they were created.
     */
    private val opened = ArrayList<ActivityController<*>>()

    @Before
    fun reset() {
        TestSupport.startServer()
        // Without this, a sticky event such as the certificate Bitmap could survive from an
        // earlier test and satisfy a later wait too early.
        EventBus.getDefault().removeAllStickyEvents()
        // 真机上总有当前任务, BaseActivity.finish 要读它
        shadowOf(app.getSystemService(ActivityManager::class.java)).setTasks(listOf(ActivityManager.RunningTaskInfo()))
    }

    // 关掉开过的页面, 免得还收 EventBus 消息
    @After
    fun close() = opened.reversed().forEach { runCatching { it.pause().stop().destroy() } }

    // 真实登录, 像登录页那样保存
    private fun login(): String {
        val user = api.login("13800000001", "Abc12345").blockingFirst().data!!
        LoginManager.getInstance().saveLoginInfo(user.token!!, "", user)
        saveLoginUserNameAndPassword(app, "13800000001", user.name, "Abc12345")
        // getLoginToken later reads what setLoginToken writes here, and this is how the sign-out,
        // password and cancellation tests see that the session was cleared.
        setLoginToken(app, user.token)
        return user.token!!
    }

    /**
     * setClass rewrites the target but keeps the extras, so an intent taken from next() opens the
     * class passed here with its original data.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, (intent ?: Intent()).setClass(app, cls)).also { opened.add(it) }.setup().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    private fun Activity.click(id: Int) {
        // Moving the clock forward one second before every click keeps any two clicks at least
        // that far apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // 防连点
        findViewById<View>(id).performClick()
    }
    /**
     * Each call removes the intent it returns, so repeated calls give the following started pages
     * in order.
     */
    private fun next(a: Activity) = shadowOf(a).nextStartedActivity
    private fun toast(s: String) = TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == s }

    // 个人信息页 -> 名字页, 保存新名字, 等名字页关掉
    private fun saveName(info: Activity, name: String) {
        info.click(R.id.plin_name)
        val nick = open(NicknameActivity::class.java, next(info))
        nick.type(R.id.nickname_edit, name)
        nick.click(R.id.nickname_save)
        // Waiting until the nickname page finishes ensures that the save request has completed
        // before the caller reads the new name.
        TestSupport.waitFor { nick.isFinishing }
    }

    @Test
    fun personalCentreShowsProfileAndSignsOut() {
        login()
        val home = open(HomeActivity::class.java)
        // The profile arrives from the server asynchronously, so its name is awaited before the
        // other fields are read.
        TestSupport.waitFor { home.text(R.id.plt_name) == "小明" }
        assertEquals("当前登录账号:13800000001", home.text(R.id.plt_id))
        home.click(R.id.plt_llt_two)
        assertEquals(ChangePassword_Activity::class.java.name, next(home).component!!.className)
        home.click(R.id.plt_out)
        // The sign-out confirmation is a dialog, and its confirm button is what clears the token
        // and starts MainActivity, as asserted next.
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.out_confirm).performClick()
        assertEquals("", getLoginToken(app))
        assertEquals(MainActivity::class.java.name, next(home).component!!.className)
    }

    // 资料还没拿到 (服务器连不上) 时点个人信息、修改密码、意见反馈, 页面照常打开
    @Test
    fun rowsOpenBeforeProfileLoads() {
        login()
        // Points the client at a local port where no server listens, so profile requests fail
        // while the rows are still expected to open their pages.
        RetrofitManager.baseUrl = "http://127.0.0.1:9/"
        val home = open(HomeActivity::class.java)
        for ((row, page) in listOf(R.id.plt_llt_one to Personal_informationActivity::class.java,
                R.id.plt_llt_two to ChangePassword_Activity::class.java, R.id.plt_llt_four to Feedback_Activity::class.java)) {
            home.click(row)
            assertEquals(page.name, next(home).component!!.className)
        }
    }

    @Test
    fun nameGenderAndGradeKeptByServer() {
        val token = login()
        val info = open(Personal_informationActivity::class.java,
            Intent().putExtra("name", "小明").putExtra("sex", 1).putExtra("gradeid", 3).putExtra("id", 1))
        // Grade id 3 from the intent extras is shown as 三年级.
        assertEquals("三年级", info.text(R.id.plin_mclass))
        info.click(R.id.plin_sex)
        // Item index 1 ends up stored as sex 2 (女), and index 4 below as grade id 5 (五年级), as the
        // final assertions show.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        // The sex change is saved immediately, so its toast is awaited before the grade is
        // changed.
        toast("修改成功")
        info.click(R.id.plin_class)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4)
        saveName(info, "小明明")
        assertEquals("小明明", info.text(R.id.plin_names))
        assertEquals("女" to "五年级", info.text(R.id.plin_msex) to info.text(R.id.plin_mclass))
        // Reading the profile back through the API checks that the server stored all three
        // changes, not only the screen.
        val p = api.getPersonalcenter(token).blockingFirst().data!!
        assertEquals(Triple("小明明", 2, 5), Triple(p.name, p.sex, p.gradeId))
    }

    // 首页证书tab加载过, 改名后再选它会重新请求证书, 拿到的是新名字
    @Test
    fun nameChangeRefreshesCertificateTab() {
        val token = login()
        val home = open(HomeActivity::class.java)
        val tabs = home.findViewById<TabLayout>(R.id.home_tablayout)
        val bus = EventBus.getDefault()
        // Selecting tab 1 loads the certificate, whose drawn image shows up as a sticky Bitmap
        // event.
        tabs.getTabAt(1)!!.select()
        TestSupport.waitFor { bus.getStickyEvent(Bitmap::class.java) != null }
        val old = bus.getStickyEvent(Bitmap::class.java)
        // Tab 2 holds the personal centre, whose name row opens the information page.
        tabs.getTabAt(2)!!.select()
        TestSupport.waitFor { home.text(R.id.plt_name) == "小明" }
        home.click(R.id.plt_llt_one)
        val info = open(Personal_informationActivity::class.java, next(home))
        saveName(info, "小明明")
        assertEquals("小明明", info.text(R.id.plin_names))
        tabs.getTabAt(1)!!.select()
        // Compared by identity because only a newly posted Bitmap proves that a second request
        // ran.
        TestSupport.waitFor { bus.getStickyEvent(Bitmap::class.java) !== old } // 新证书图由这次请求画出
        assertEquals("小明明", api.getMycertificate(token).blockingFirst().data!![0].studentName)
    }

    @Test
    fun passwordChangedAndOldOneRefused() {
        login()
        val cp = open(ChangePassword_Activity::class.java, Intent().putExtra("id", 1))
        cp.type(R.id.cp_passwordold, "Abc12345")
        cp.type(R.id.cp_passwordnew, "Xyz98765")
        assertEquals(View.GONE, cp.findViewById<View>(R.id.cp_tv4).visibility) // 格式合格不提示
        cp.click(R.id.cp_ok)
        toast("修改成功，请您重新登陆")
        // The stored password is the digest of the new password, not its plain text.
        assertEquals(passwordDigest("Xyz98765"), app.getSharedPreferences("userpass", 0).getString("userpass", ""))
        assertEquals("", getLoginToken(app))
        assertEquals(MainActivity::class.java.name, next(cp).component!!.className)
        // 10001 is the wrong-credentials code, the same one mapped through ApiException in
        // NetTest.
        assertEquals(10001, api.login("13800000001", "Abc12345").blockingFirst().code)
        assertEquals(200, api.login("13800000001", "Xyz98765").blockingFirst().code)
    }

    @Test
    fun accountCancelledAfterReasonAndPassword() {
        login()
        val logout = open(LogoutActivity::class.java)
        logout.click(R.id.logout_yes)
        val reason = open(ThereasonActivity::class.java, next(logout))
        reason.type(R.id.thereason_desc, "不再使用")
        // The counter shows the entered length over the 200 limit: 不再使用 is four characters, giving
        // 4/200.
        assertEquals("4/200", reason.text(R.id.thereason_tv4))
        reason.click(R.id.thereason_next)
        // Submitting without ticking checkLayout is refused first, and the next click on
        // checkLayout ticks it.
        toast("请您勾选我已了解风险同意协议")
        reason.click(R.id.checkLayout)
        reason.click(R.id.thereason_next)
        val ap = open(AccountPasswordActivity::class.java, next(reason))
        assertEquals("13800000001", ap.text(R.id.ap_id))
        ap.type(R.id.ap_password, "Abc00000")
        assertEquals(View.VISIBLE, ap.findViewById<View>(R.id.ap_password_prompt).visibility)
        ap.click(R.id.ap_ok)
        toast("账号或密码错误")
        ap.type(R.id.ap_password, "Abc12345")
        assertEquals(View.GONE, ap.findViewById<View>(R.id.ap_password_prompt).visibility)
        ap.click(R.id.ap_ok)
        toast("注销成功")
        assertEquals("", getLoginToken(app))
        // After cancellation the server refuses even the correct credentials and returns the
        // cancelled-account message.
        assertEquals("该账号已注销", api.login("13800000001", "Abc12345").blockingFirst().msg)
    }

    @Test
    fun feedbackCheckedThenStored() {
        login()
        val fb = open(Feedback_Activity::class.java, Intent().putExtra("id", 1))
        // 太卡了 is three characters, below the five-character minimum, so the first submit is
        // refused.
        fb.type(R.id.feedback_desc, "太卡了")
        fb.click(R.id.feedback_next)
        toast("至少输入五个字")
        fb.type(R.id.feedback_desc, "视频播放有点卡顿")
        // 1380000 has seven digits and fails the phone check, while the eleven-digit 13800000009
        // below passes.
        fb.type(R.id.feedback_tv4, "1380000")
        fb.click(R.id.feedback_next)
        toast("手机格式不正确")
        fb.type(R.id.feedback_tv4, "13800000009")
        fb.click(R.id.feedback_next)
        toast("提交成功")
        TestSupport.waitFor { fb.isFinishing }
    }

    // 首页还在时设置页遇到登录过期: 只处理一轮 (提示、回登录页), 不再用旧 token 反复请求
    @Test
    fun loginExpiryOnSettingsPageHandledOnce() {
        login()
        val home = open(HomeActivity::class.java)
        TestSupport.waitFor { home.text(R.id.plt_name) == "小明" }
        TestSupport.startServer() // 服务器重启, 会话失效
        val events = java.util.Collections.synchronizedList(ArrayList<String>())
        // An anonymous subscriber collects every String event posted while the feedback page
        // handles the expiry.
        val counter = object { @Subscribe fun on(s: String) { events.add(s) } }
        EventBus.getDefault().register(counter)
        val fb = open(Feedback_Activity::class.java, Intent().putExtra("id", 1))
        fb.type(R.id.feedback_desc, "视频播放有点卡顿")
        fb.type(R.id.feedback_tv4, "13800000009")
        fb.click(R.id.feedback_next)
        toast("登录过期，请重新登录！")
        // 150 rounds of idling and 20 ms sleeps, about three seconds in all, give any repeated
        // request with the old token time to post another event.
        repeat(150) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        EventBus.getDefault().unregister(counter)
        // Exactly one login event shows that the expiry was handled once, even though HomeActivity
        // is still open.
        assertEquals(listOf("login"), events.toList())
        assertEquals(MainActivity::class.java.name, next(home).component!!.className)
    }

    @Test
    fun aboutUsVersionAndAgreementPage() {
        // Stored before the page opens, and the about text shows it upper-cased after the app
        // version, so 1.0.1b becomes (IDE1.0.1B).
        app.getSharedPreferences("parents_config", 0).edit().putString("h5_version", "1.0.1b").commit()
        val about = open(Aboutus_Activity::class.java)
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName
        assertEquals("$version(IDE1.0.1B)", about.text(R.id.aboutus_tv2))
        about.click(R.id.aboutus_privacy_policy)
        val page = open(Privacy_two_Activity::class.java, next(about))
        assertEquals("https://agreements.example/agreement-privacy.html?platform=btocApp",
            shadowOf(page.findViewById<WebView>(R.id.py_two_wb)).lastLoadedUrl)
    }
}

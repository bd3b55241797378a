/*
 * Robolectric tests of the launch, login, profile-completion and registration screens against the
 * server TestSupport starts. loginScreen stores the isFirstInstall value, opens MainActivity,
 * fills both fields and by default ticks the privacy checkbox; tests then click login and wait for
 * a toast or the next started activity. Results are checked through the stored token and
 * preferences, the server's own records read back with the same service, and the events recorded
 * by the analytics kit.
 */
package com.prinevia.popularscience

import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import com.garvabex.data_track.HTDataTrackKit
import com.garvabex.parents.net.RetrofitManager
import com.prinevia.popularscience.module.main.MainActivity
import com.prinevia.popularscience.module.main.RegisteredActivity
import com.prinevia.popularscience.pages.login.util.getLoginToken
import com.prinevia.popularscience.pages.login.util.passwordDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginFlowTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun up() {
            TestSupport.startServer()
        }
    }

    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun reset() {
        TestSupport.startServer()
    }

    private fun nextActivity(): String {
        var name: String? = null
        // nextStartedActivity takes the intent off the queue, so the name is captured inside the
        // poll, which ends once any activity has started.
        TestSupport.waitFor { name = shadowOf(app).nextStartedActivity?.component?.className; name != null }
        return name!!
    }

    private fun toast(text: String) = TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == text }

    // 跳过防连点间隔
    private fun later() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun loginScreen(account: String = "", password: String = "", checked: Boolean = true): MainActivity {
        // Stores the value that agreeing writes in launchAgreeOpensLogin, so the screen opens as
        // it would after an earlier agreement.
        app.getSharedPreferences("isFirstInstall", 0).edit().putString("isFirstInstall", "1").commit()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.main_account_number).setText(account)
        a.findViewById<EditText>(R.id.main_password).setText(password)
        // The checkbox starts unticked: with checked = false the login click gets the privacy
        // toast, and one later click ticks it.
        if (checked) a.findViewById<View>(R.id.checkImg).performClick()
        return a
    }

    private fun MainActivity.login() = findViewById<View>(R.id.main_login).performClick()

    // 首次安装弹隐私协议, 拒绝只提示, 同意后 2 秒进登录页
    @Test
    fun launchAgreeOpensLogin() {
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<View>(R.id.pw_not_in_use).performClick()
        assertEquals("您需要同意后才可以继续使用示例公司提供的服务", ShadowToast.getTextOfLatestToast())
        dialog.findViewById<View>(R.id.pw_yes).performClick()
        assertEquals("1", app.getSharedPreferences("isFirstInstall", 0).getString("isFirstInstall", ""))
        // 2100 ms moves the clock past the two-second delay before the login screen opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        assertEquals(MainActivity::class.java.name, nextActivity())
    }

    // 正确账号登录进首页
    @Test
    fun loginReachesHome() {
        loginScreen("13800000001", "Abc12345").login()
        assertEquals(HomeActivity::class.java.name, nextActivity())
        assertTrue(getLoginToken(app).isNotEmpty())
        // 本地只有密码的摘要, 没有明文
        assertEquals(passwordDigest("Abc12345"), app.getSharedPreferences("userpass", 0).getString("userpass", ""))
        assertEquals("", app.getSharedPreferences("password", 0).getString("password", ""))
        // The kit's events are pairs whose first element is the event name.
        assertTrue(HTDataTrackKit.getInstance().events.any { it.first == "btc_mobile_wisdom_class_login_success" })
    }

    // 未完善信息的账号填写姓名/年级后保存并进首页
    @Test
    fun completeInfoDialogSaves() {
        loginScreen("13800000002", "Abc12345").login()
        TestSupport.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.findViewById<View>(R.id.pi_name) != null }
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("小红", d.findViewById<EditText>(R.id.pi_name).text.toString())
        d.findViewById<View>(R.id.save_changes).performClick()
        assertEquals("年级不能为空！！！", ShadowToast.getTextOfLatestToast())
        d.findViewById<View>(R.id.pi_llt_girl).performClick()
        d.findViewById<View>(R.id.pi_cb1).performClick()
        // Position 2 in the grade list; the check below expects gradeId 3, one more than the
        // position.
        d.findViewById<ListView>(R.id.pi_listview).performItemClick(null, 2, 2)
        d.findViewById<View>(R.id.save_changes).performClick()
        assertEquals(HomeActivity::class.java.name, nextActivity())
        val s = RetrofitManager.getService1().selectStudent(getLoginToken(app)).blockingFirst().data!!
        // Reads the student back from the server: enable 1, sex 2 after tapping the girl option,
        // gradeId 3.
        assertEquals(listOf(1, 2, 3), listOf(s.enable, s.sex, s.gradeId)) // 三年级 = 3
    }

    @Test
    fun emptyFieldsAndUncheckedBox() {
        val a = loginScreen("13800000001", "", checked = false)
        a.login()
        assertEquals("请您勾选用户隐私协议", ShadowToast.getTextOfLatestToast())
        a.findViewById<View>(R.id.checkImg).performClick()
        // Without it the second login click would land inside the click interval.
        later()
        a.login()
        assertEquals("请输入账号或密码", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun wrongPasswordShowsServerMessage() {
        loginScreen("13800000001", "wrong").login()
        // The server's message is shown as is, and no token is stored.
        toast("账号或密码错误")
        assertEquals("", getLoginToken(app))
    }

    @Test
    fun mobileNotSupported() {
        val a = loginScreen("13800000003", "Abc12345")
        a.login()
        toast("该课程不支持移动端")
        assertEquals("", getLoginToken(app))
        // The login screen stays open after the refusal.
        assertTrue(!a.isFinishing)
    }

    // 登录页的注册入口; 重复账号被拒绝, 新账号注册成功后回登录页
    @Test
    fun registration() {
        val a = loginScreen()
        val link = a.findViewById<View>(R.id.main_remember_password_text)
        // The link isn't visible right after setup, so its visibility is polled.
        TestSupport.waitFor { link.visibility == View.VISIBLE }
        link.performClick()
        assertEquals(RegisteredActivity::class.java.name, nextActivity())
        // Robolectric doesn't launch the started intent, so the test builds RegisteredActivity
        // itself.
        val r = Robolectric.buildActivity(RegisteredActivity::class.java).setup().get()
        r.findViewById<EditText>(R.id.reg_account).setText("13800000001")
        r.findViewById<EditText>(R.id.reg_password).setText("Abc12345")
        r.findViewById<View>(R.id.reg_submit).performClick()
        toast("该账号已注册")
        r.findViewById<EditText>(R.id.reg_account).setText("13800000009")
        // Only the account changes; the password field keeps its earlier value.
        later()
        r.findViewById<View>(R.id.reg_submit).performClick()
        toast("注册成功，请登录")
        assertTrue(r.isFinishing)
        // Logging in through the service with the new account shows the registration reached the
        // server.
        assertTrue(RetrofitManager.getService1().login("13800000009", "Abc12345").blockingFirst().data!!.token!!.isNotEmpty())
    }
}

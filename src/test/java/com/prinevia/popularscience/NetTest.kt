/*
 * Robolectric tests that drive the app's network layer against the server that TestSupport starts:
 * how ExceptionCheckUtil classifies errors, the login screen, an expired token on the feedback
 * screen, and two presenters. reset calls startServer before every test, which reseeds the server
 * data and points RetrofitManager back at it, so each test starts from the same accounts.
 * Asynchronous results are awaited through TestSupport.waitFor, which runs main-looper messages
 * until the asserted condition holds, so callbacks posted by requests are delivered before the
 * assertions read them.
 */
package com.prinevia.popularscience

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.garvabex.parents.net.RetrofitManager
import com.garvabex.parents.net.bean.response.ICommons
import com.garvabex.parents.net.bean.response.MyTaskBeanItem
import com.garvabex.parents.net.bean.response.MycertificateBean
import com.garvabex.parents.net.bean.response.PersonalcenterBean
import com.garvabex.parents.net.exception.ApiException
import com.garvabex.parents.net.exception.ExceptionCheckUtil
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.prinevia.popularscience.module.main.MainActivity
import com.prinevia.popularscience.module.setting.Feedback_Activity
import com.prinevia.popularscience.module.setting.contract.MyTaskContract
import com.prinevia.popularscience.module.setting.contract.MycertificateContract
import com.prinevia.popularscience.module.setting.presenter.MyTaskPresenter
import com.prinevia.popularscience.module.setting.presenter.MycertificatePresenter
import okhttp3.ResponseBody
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
import org.robolectric.shadows.ShadowToast
import retrofit2.HttpException
import retrofit2.Response
import java.net.ConnectException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NetTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun up() {
            // Runs once before any test in the class so the server exists early; reset below still
            // reseeds it before each test.
            TestSupport.startServer()
        }
    }

    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun reset() {
        TestSupport.startServer()
    }

    // 每类错误的提示和错误码
    @Test
    fun exceptionCheckMapsEveryKind() {
        fun check(e: Throwable) = ExceptionCheckUtil.exceptionCheck(e)
        // Builds a retrofit HttpException from an error Response with an empty body, so only the
        // status code differs between cases.
        fun http(code: Int) = HttpException(Response.error<Any>(code, ResponseBody.create(null, "")))
        // Each expectation is a (message, code) pair: a plain RuntimeException keeps its own
        // message under 1002, and the next line shows that one without a message yields the text
        // null.
        assertEquals("boom" to 1002, check(RuntimeException("boom")))
        assertEquals("null" to 1002, check(RuntimeException()))
        assertEquals(app.getString(R.string.error_params_exception) to 1003, check(IllegalArgumentException("x")))
        assertEquals(app.getString(R.string.error_data_pause_exception) to 1003, check(JsonParseException("x")))
        assertEquals(app.getString(R.string.error_net_exception) to 1004, check(ConnectException("refused")))
        assertEquals("暂无数据" to 1005, check(NoSuchElementException("暂无数据")))
        // Status 504 maps to a fixed network hint, while 500 keeps the HttpException's own
        // message, which holds the status and the Response.error text.
        assertEquals("当前网络异常,请检查网络设置" to 504, check(http(504)))
        assertEquals("HTTP 500 Response.error()" to 500, check(http(500)))
        // ApiException passes the server's own code and message through unchanged.
        assertEquals("账号或密码错误" to 10001, check(ApiException(10001, "账号或密码错误")))
    }

    // 登录页: 注册开放状态、密码错误(服务器的提示)、登录成功进首页
    @Test
    fun loginScreenTalksToServer() {
        // Committed before buildActivity so the value is already stored when setup() runs the
        // activity's creation callbacks.
        app.getSharedPreferences("isFirstInstall", 0).edit().putString("isFirstInstall", "1").commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val register = activity.findViewById<View>(R.id.main_remember_password_text)
        // The first request has to finish before the form is used, and this view changing to
        // visible is the sign that its result arrived.
        TestSupport.waitFor { register.visibility == View.VISIBLE }
        activity.findViewById<EditText>(R.id.main_account_number).setText("13800000001")
        activity.findViewById<EditText>(R.id.main_password).setText("wrong")
        // checkImg is clicked once before the first attempt and not again before the second, so
        // its state carries over to the successful login.
        activity.findViewById<View>(R.id.checkImg).performClick()
        activity.findViewById<View>(R.id.main_login).performClick()
        // The expected toast text comes from the server's reply, so this shows the server message
        // reaches the screen unchanged.
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == "账号或密码错误" }

        activity.findViewById<EditText>(R.id.main_password).setText("Abc12345")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // 防连点
        activity.findViewById<View>(R.id.main_login).performClick()
        // peekNextStartedActivity leaves the intent in the queue, so polling it inside waitFor
        // consumes nothing.
        TestSupport.waitFor { shadowOf(activity).peekNextStartedActivity()?.component?.className == HomeActivity::class.java.name }
        // A non-empty token afterwards shows that the login response was saved to preferences.
        assertTrue(app.getSharedPreferences("token", 0).getString("token", "")!!.isNotEmpty())
    }

    // 反馈页: 不带token的请求由客户端补上本地token, 过期token被拒(119004)后回到登录页
    @Test
    fun expiredTokenReachesFeedbackErrorMethod() {
        // The value stale is not a session that the server issued, so a request sent with it is
        // rejected with the expiry code.
        app.getSharedPreferences("token", 0).edit().putString("token", "stale").commit()
        val activity = Robolectric.buildActivity(Feedback_Activity::class.java, Intent(app, Feedback_Activity::class.java).putExtra("id", 1))
            .setup().get()
        activity.findViewById<EditText>(R.id.feedback_desc).setText("视频有点卡顿")
        activity.findViewById<View>(R.id.feedback_next).performClick()
        // The wait is for the page to finish rather than for the toast, so all expiry handling has
        // run before the assertions.
        TestSupport.waitFor { activity.isFinishing }
        assertEquals("登录过期，请重新登录！", ShadowToast.getTextOfLatestToast())
        // nextStartedActivity, unlike peek, removes the intent it returns.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    // 章节和已学章节合成一个列表; 没有证书时是 1005
    @Test
    fun chaptersJoinedAndMissingCertificateIs1005() {
        // A real login against the server supplies a valid token, and blockingFirst waits for it
        // on the test thread.
        val token = RetrofitManager.getService1().login("13800000001", "Abc12345").blockingFirst().data!!.token!!
        var joined: List<ICommons>? = null
        // The view implementation records only the merged list and ignores every other callback,
        // so the test checks just the merge.
        MyTaskPresenter().apply {
            attachView(object : MyTaskContract.View {
                override fun putPersonalcenter(data: PersonalcenterBean) {}
                override fun putPersonalcenterErrorCode(error: String, errorCode: Int) {}
                override fun putMyTask(data: ArrayList<MyTaskBeanItem>) {}
                override fun putMyTaskErrorCode(error: String, errorCode: Int) {}
                override fun onGetChaptersAndLearnedChapter(data: List<ICommons>) { joined = data }
                override fun onNetError(netType: Int, erMsg: String, errCode: Int, response: String) {}
            })
        }.getChapterDetailsAndLearnedChapter(token, 1, 3, 101)
        TestSupport.waitFor { joined != null }
        // The expected dataType sequence is four 0 entries followed by two 1 entries, so the merge
        // keeps each source together and in this order.
        assertEquals(listOf(0, 0, 0, 0, 1, 1), joined!!.map { it.dataType })

        // The second seeded account has no certificate, so the presenter reports 1005, the same
        // code that exceptionCheck gives NoSuchElementException above.
        val token2 = RetrofitManager.getService1().login("13800000002", "Abc12345").blockingFirst().data!!.token!!
        var error: Pair<String, Int>? = null
        MycertificatePresenter().apply {
            attachView(object : MycertificateContract.View {
                override fun putMycertificate(data: MycertificateBean) {}
                override fun putMycertificateErrpr(errMsg: String, code: Int) { error = errMsg to code }
                override fun putUpdataMycertificate(get: JsonElement) {}
                override fun putUpdataMycertificateError(errMsg: String, code: Int) {}
            })
        }.getMycertificate(token2)
        TestSupport.waitFor { error != null }
        assertEquals(1005, error!!.second)
    }
}

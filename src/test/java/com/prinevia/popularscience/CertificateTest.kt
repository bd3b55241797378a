/*
 * Robolectric tests that drive the certificate fragment inside a bare FragmentActivity against the
 * server TestSupport starts. Each test logs in through the real Retrofit service, writes the token
 * to the "token" preferences, attaches the fragment, then triggers a load by posting the sticky
 * string "isRequestCertificate". Assertions cover the pager, the receive button, dialogs whose
 * confirm is reported to the server (checked by re-fetching the flag), the failure panel versus a
 * toast, removal while the template image is still pending, and saving the image to external
 * storage.
 */
package com.prinevia.popularscience

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import com.garvabex.parents.net.RetrofitManager
import com.garvabex.parents.net.bean.response.MycertificateBean
import com.prinevia.popularscience.module.fragment.mycertificate_Fragment
import com.prinevia.popularscience.module.setting.Receive_course_Activity
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CertificateTest {
    /**
     * startServer runs once before the class and again before each test.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun up() {
            TestSupport.startServer()
        }
    }

    private val app: Application get() = RuntimeEnvironment.getApplication()
    private var controller: ActivityController<FragmentActivity>? = null
    private lateinit var frag: mycertificate_Fragment
    /**
     * Set by open and reused by serverFlag, so the flag is read for the same account the fragment
     * loaded.
     */
    private var token = ""

    @Before
    fun reset() {
        TestSupport.startServer()
    }

    @After
    fun down() {
        // The ?. chain skips teardown when open never ran; sticky events are cleared because
        // EventBus.getDefault() is shared, and a leftover sticky string or Bitmap would reach the
        // next test's fragment when it registers.
        controller?.pause()?.stop()?.destroy()
        EventBus.getDefault().removeAllStickyEvents()
    }

    private fun open(account: String) {
        // The !! calls make a failed login throw here rather than later inside the fragment.
        token = RetrofitManager.getService1().login(account, "Abc12345").blockingFirst().data!!.token!!
        app.getSharedPreferences("token", 0).edit().putString("token", token).commit()
        controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        frag = mycertificate_Fragment()
        // commitNow attaches the fragment synchronously, so v() can find its views as soon as open
        // returns.
        controller!!.get().supportFragmentManager.beginTransaction().add(android.R.id.content, frag).commitNow()
    }

    private fun v(id: Int): View = frag.requireView().findViewById(id)
    /**
     * Zero while the pager has no adapter, so waitFor { pages() == 1 } keeps polling until the
     * first load fills it.
     */
    private fun pages() = (v(R.id.mt_viewpager) as ViewPager).adapter?.count ?: 0
    // 点 banner (要存储权限), 在弹出的窗里点保存
    private fun saveFromBanner() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        v(R.id.mt_banner).performClick()
        // The popup appears asynchronously, so the test polls for it before reaching into its
        // content view.
        TestSupport.waitFor { shadowOf(app).latestPopupWindow?.isShowing == true }
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.pop_save).performClick()
    }
    /**
     * Reads the first certificate's flag straight from the server, which shows whether a dialog's
     * confirm was reported.
     */
    private fun serverFlag() = RetrofitManager.getService1().getMycertificate(token).blockingFirst().data!![0].flag

    // 证书加载, 合成图进 pager, 新证书弹窗回报服务器, 领课页
    @Test
    fun certificateLoadsAndPopupReportsBack() {
        open("13800000001")
        // Posted sticky, so a subscriber that registers after the post still receives it.
        EventBus.getDefault().postSticky("isRequestCertificate")
        TestSupport.waitFor { pages() == 1 }
        // The composed certificate is also published as a sticky Bitmap, expected here to be 1000
        // px wide.
        assertEquals(1000, EventBus.getDefault().getStickyEvent(Bitmap::class.java).width)
        assertEquals(View.VISIBLE, v(R.id.mt_receive).visibility)
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.receive_ok).performClick()
        // waitFor keeps re-querying until the reported flag reads 1.
        TestSupport.waitFor { serverFlag() == 1 }
        v(R.id.mt_receive).performClick()
        val next = shadowOf(controller!!.get()).nextStartedActivity
        assertEquals(Receive_course_Activity::class.java.name, next.component!!.className)
        // The course page receives the certificate's receive address under the "weburl" extra.
        assertEquals("https://course.example.com/receive?cert=501", next.getStringExtra("weburl"))
    }

    @Test
    fun noCertificateShowsPanel() {
        open("13800000002")
        EventBus.getDefault().postSticky("isRequestCertificate")
        // This account has no certificate, so the load ends on the mt_llt_two panel with the
        // certificate area and receive button hidden.
        TestSupport.waitFor { v(R.id.mt_llt_two).visibility == View.VISIBLE }
        assertEquals(View.GONE, v(R.id.mt_llt_one).visibility)
        assertEquals(View.GONE, v(R.id.mt_receive).visibility)
        // 没有证书图时点保存: 只关掉弹窗
        saveFromBanner()
        // The popup is closed even though there is no image to save.
        assertEquals(false, shadowOf(app).latestPopupWindow.isShowing)
    }

    // 证书数据到了就离开页面, 模板图随后才到: 不再填已销毁的页面
    @Test
    fun leavingBeforeTemplateArrives() {
        open("13800000001")
        EventBus.getDefault().postSticky("isRequestCertificate")
        TestSupport.waitFor { v(R.id.mt_receive).visibility == View.VISIBLE }
        // Removing with commitNow destroys the fragment's view while the template image is still
        // on its way.
        controller!!.get().supportFragmentManager.beginTransaction().remove(frag).commitNow()
        TestSupport.waitFor { EventBus.getDefault().getStickyEvent(Bitmap::class.java) != null }
        // Draining the main looper runs whatever the template's arrival queued; the view must
        // still be null afterwards.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, frag.view)
    }

    // 领课时间已过: 弹 receive2, 确认也回报服务器; 领课按钮也只弹 receive2
    @Test
    fun applyTimeOverShowsReceive2() {
        open("13800000001")
        // A hand-built list lets the test call putMycertificate directly, bypassing the network
        // load, to reach the case where the apply time is over.
        val bean = MycertificateBean().apply {
            add(MycertificateBean.Item(501, 0, 1, 1000, RetrofitManager.baseUrl + "files/template.png", "qr", "小明"))
        }
        frag.putMycertificate(bean)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<View>(R.id.receive2_ok).performClick()
        TestSupport.waitFor { serverFlag() == 1 }
        v(R.id.mt_receive).performClick()
        val again = ShadowAlertDialog.getLatestAlertDialog()
        again.findViewById<View>(R.id.receive2_ok).performClick()
        // The earlier nextStartedActivity calls in this test found nothing, so null here means the
        // receive button opened no page.
        assertEquals(null, shadowOf(controller!!.get()).nextStartedActivity)
    }

    // 首次失败: 网络异常面板, 重试成功; 之后失败只 toast
    @Test
    fun loadFailureBeforeAndAfterFirstSuccess() {
        open("13800000001")
        val server = RetrofitManager.baseUrl
        // Loopback port 1 refuses connections, so every request fails quickly with a network
        // error; the real address is kept in server for the retry.
        RetrofitManager.baseUrl = "http://127.0.0.1:1/"
        EventBus.getDefault().postSticky("isRequestCertificate")
        TestSupport.waitFor { v(R.id.netFailDialog).visibility == View.VISIBLE }
        assertEquals(View.GONE, v(R.id.mtAll).visibility)
        // The expected text comes from the network library's string resource, so the assertion
        // follows the resource.
        val msg = app.getString(com.example.netkit.R.string.error_net_exception)
        assertEquals(msg, (v(R.id.netFailReason) as TextView).text.toString())
        RetrofitManager.baseUrl = server
        v(R.id.receiveOk).performClick()
        TestSupport.waitFor { pages() == 1 }
        // A successful retry hides the failure panel again.
        assertEquals(View.GONE, v(R.id.netFailDialog).visibility)
        RetrofitManager.baseUrl = "http://127.0.0.1:1/"
        // Cleared so the wait below can't match a toast left from earlier in the test.
        ShadowToast.reset()
        EventBus.getDefault().postSticky("isRequestCertificate")
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == msg }
        // After one success, a failed reload keeps the content visible and the panel hidden,
        // showing only the toast.
        assertEquals(View.GONE, v(R.id.netFailDialog).visibility)
        assertEquals(View.VISIBLE, v(R.id.mtAll).visibility)
    }

    // 点 banner 要存储权限, 保存图片写出 jpg
    @Test
    fun bannerSavesImageToStorage() {
        open("13800000001")
        EventBus.getDefault().postSticky("isRequestCertificate")
        TestSupport.waitFor { pages() == 1 }
        saveFromBanner()
        val dir = Environment.getExternalStorageDirectory()
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == "图片保存成功！" }
        // Exactly one non-empty .jpg must appear at the top of external storage.
        assertEquals(1, dir.listFiles { f -> f.name.endsWith(".jpg") && f.length() > 0 }!!.size)
    }
}

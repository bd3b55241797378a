/*
 * Shared test helpers: one StubServer per test JVM, reseeded and wired into the app on every call,
 * and a loop that runs main-looper messages until a condition holds.
 */
package com.prinevia.popularscience

import android.app.ActivityManager
import android.os.Looper
import com.garvabex.parents.net.RetrofitManager
import com.prinevia.stubserver.StubServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * 测试共用: 本进程里的替身服务器, 等异步请求回到主线程
 */
object TestSupport {
    /**
     * Created on the first startServer call and reused by every later call.
     */
    private var server: StubServer? = null

    /** 第一次调用时启动服务器, 每次调用都把数据恢复成 seed 并让 app 指向它 (在 @Before 里调用) */
    fun startServer(): StubServer {
        val s = server ?: StubServer.start().also { server = it }
        s.reset()
        // Both the system property and RetrofitManager.baseUrl are set, so code that reads either
        // one reaches the server.
        System.setProperty("popularscience.baseUrl", s.baseUrl)
        RetrofitManager.baseUrl = s.baseUrl
        // Robolectric 里没有正在运行的任务, 而 BaseActivity.finish() 要读 getRunningTasks(1)[0]
        @Suppress("DEPRECATION")
        RuntimeEnvironment.application?.let {
            shadowOf(it.getSystemService(ActivityManager::class.java)).setTasks(listOf(ActivityManager.RunningTaskInfo()))
        }
        return s
    }

    /** 反复执行主线程消息, 直到 cond 成立, 超时则失败 */
    fun waitFor(timeoutMs: Long = 10000, cond: () -> Boolean) {
        // With the 10000 ms default the loop idles the looper and checks about every 20 ms, then
        // fails once ten seconds have passed.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("等待超时 ${timeoutMs}ms")
            Thread.sleep(20)
        }
    }
}

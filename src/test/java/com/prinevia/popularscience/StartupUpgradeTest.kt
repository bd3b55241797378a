/*
 * Robolectric tests of two jobs: unpacking the bundled assets into the res directory at startup,
 * and upgrading the IDE resources through IDEUpgradeService and IDEUpdateManager. setUp reseeds
 * the server, waits for the startup unpack, which runs on a thread pool, and resets the service's
 * running flag and the manager's dynamic download state so each test starts idle. silentCheck runs
 * the service once and returns its callbacks in order. download and downloadDynamicResource call
 * the manager directly with chosen URLs and MD5 values, to show that each failure reports one
 * error code and leaves the existing files unchanged.
 */
package com.prinevia.popularscience

import android.app.Activity
import androidx.test.core.app.ApplicationProvider
import com.garvabex.parents.base.AppParamsImpl
import com.garvabex.parents.net.bean.response.H5VersionBean
import com.prinevia.popularscience.upgrade.IDEUpdateManager
import com.prinevia.popularscience.upgrade.IDEUpgradeService
import com.prinevia.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket

/** 启动解压内置资源, IDE 资源升级 (版本, 下载, MD5, 解压, 记住版本) */
@RunWith(RobolectricTestRunner::class)
class StartupUpgradeTest {
    companion object {
        @BeforeClass @JvmStatic fun up() { TestSupport.startServer() }
    }

    private lateinit var server: StubServer
    private val app get() = ApplicationProvider.getApplicationContext<CustomApplication>()
    /**
     * The base path is joined directly before res/, so it has to end with a separator for these
     * paths to be valid.
     */
    private fun res(p: String) = File("${IDEUpdateManager.HT_NEW_IDE_BASE_PATH}res/$p")

    @Before fun setUp() {
        server = TestSupport.startServer()
        // 启动时的解压在线程池里, 先等它做完
        TestSupport.waitFor { res("h5/index.html").exists() && res("ide/index.html").exists() }
        // These fields are static and would otherwise carry one test's state into the next.
        IDEUpgradeService.isRunning = false
        IDEUpdateManager.getInstance().dynamicResourceDownloadState = IDEUpdateManager.DOWNLOAD_FINISH
    }

    @Test fun startUnpacksBothAssetsOnce() {
        // Confirms that the application installed CustomAppParams as the AppParamsImpl provider.
        assertTrue(AppParamsImpl.get().p is CustomAppParams)
        // Removing res makes the next copyAssetToSdcard unpack everything again.
        File("${IDEUpdateManager.HT_NEW_IDE_BASE_PATH}res").deleteRecursively()
        app.copyAssetToSdcard()
        TestSupport.waitFor { res("h5/index.html").exists() && res("ide/index.html").exists() }
        assertTrue(res("h5/index.html").readText().contains("科普编程"))
        // res/ 已在: 再次启动不再解压
        res("h5/index.html").writeText("local")
        app.copyAssetToSdcard()
        // No file change is expected here, so the test sleeps for a fixed 300 ms instead of
        // waiting, leaving time for an unwanted unpack to show up.
        Thread.sleep(300)
        assertEquals("local", res("h5/index.html").readText())
    }

    /** 静默检查启动服务, 跑服务一次, 收集回调 */
    private fun silentCheck(): MutableList<Any> {
        val calls = mutableListOf<Any>()
        // check only starts the service, and Robolectric records that intent instead of running
        // it, which is why the intent is read next.
        IDEUpgradeService.check(Robolectric.buildActivity(Activity::class.java).setup().get())
        val intent = shadowOf(app).nextStartedService
        assertEquals(IDEUpgradeService::class.java.name, intent.component!!.className)
        // The callbacks are set after check and before handleIntent, so they catch the whole run:
        // start, then the version on success, a code on failure, or canceled.
        IDEUpgradeService.mStart = { calls.add("start") }
        IDEUpgradeService.mSuccess = { calls.add(it.appVersion) }
        IDEUpgradeService.mFailed = { code, _ -> calls.add(code) }
        IDEUpgradeService.mCanceled = { calls.add("canceled") }
        Robolectric.buildIntentService(IDEUpgradeService::class.java, intent).create().handleIntent()
        // Any entry other than start means the run has ended in success, failure or cancellation.
        TestSupport.waitFor { calls.any { it != "start" } }
        return calls
    }

    @Test fun newerVersionIsDownloadedUnzippedAndKept() {
        assertEquals(listOf("start", "1.0.1"), silentCheck())
        // A successful run also stores the new version, which sameVersionIsNotDownloadedAgain
        // presets to skip the download.
        assertEquals("1.0.1", IDEUpgradeService.h5Version)
        assertEquals("<html><body><h1>ide 1.0.1</h1></body></html>", res("ide/index.html").readText())
        assertTrue(res("h5/index.html").readText().contains("h5 1.0.1"))
        // A successful update leaves no old_res directory behind.
        assertFalse(File("${IDEUpdateManager.HT_NEW_IDE_BASE_PATH}old_res").exists())
        // The md5 file records the fileMd5 of the version that was installed.
        assertEquals(IDEUpgradeService.h5VersionBean!!.fileMd5,
            File("${IDEUpdateManager.HT_NEW_IDE_BASE_PATH}md5").readText())
    }

    @Test fun sameVersionIsNotDownloadedAgain() {
        // Presetting the server's version makes the check end in canceled without touching any
        // files.
        IDEUpgradeService.h5Version = "1.0.1"
        res("ide/index.html").writeText("local")
        assertEquals(listOf("canceled"), silentCheck())
        assertEquals("local", res("ide/index.html").readText())
    }

    /** 直接下载一个包, 返回全部回调 */
    private fun download(bean: H5VersionBean): List<Any> {
        val calls = mutableListOf<Any>()
        IDEUpdateManager.getInstance().setIsSlient(false)
        IDEUpdateManager.getInstance().download(bean.url, "${bean.fileMd5}.zip", bean,
            object : IDEUpdateManager.DownloadListener {
                override fun onDownloading(progress: Int) {}
                override fun onDownloadSuccess(b: H5VersionBean?) { calls.add("success") }
                override fun onDownloadFailed(b: H5VersionBean?, code: Int, closed: Boolean) { calls.add(code) }
            })
        TestSupport.waitFor { calls.isNotEmpty() }
        // The short sleep after the first callback lets a second, unwanted callback appear in the
        // list before it is returned.
        Thread.sleep(200)
        return calls
    }

    @Test fun wrongMd5FailsAndKeepsOldRes() {
        val before = res("ide/index.html").readText()
        val calls = download(H5VersionBean("2.0.0", "0".repeat(32), server.baseUrl + "files/ide.zip"))
        // The single ERROR_DATA entry is the mismatched-MD5 path, and it also sets the download
        // state to DOWNLOAD_ERROR.
        assertEquals(listOf<Any>(IDEUpdateManager.ERROR_DATA), calls)
        assertEquals(before, res("ide/index.html").readText())
        assertEquals(IDEUpdateManager.DOWNLOAD_ERROR, IDEUpdateManager.getInstance().dynamicResourceDownloadState)
    }

    @Test fun brokenZipFailsAndKeepsOldRes() {
        val before = res("ide/index.html").readText()
        // 404 的空内容: MD5 对得上, 但解压失败
        val calls = download(H5VersionBean("2.0.0", "d41d8cd98f00b204e9800998ecf8427e", server.baseUrl + "files/none.zip"))
        assertEquals(listOf<Any>(IDEUpdateManager.ERROR_IO), calls)
        assertEquals(before, res("ide/index.html").readText())
    }

    @Test fun brokenDynamicZipKeepsDynamicResource() {
        // A file planted under ide/dynamic shows that a failed dynamic zip leaves that folder as
        // it was.
        val js = File("${IDEUpdateManager.HT_NEW_IDE_BASE_PATH}ide/dynamic/a.js").apply { parentFile!!.mkdirs(); writeText("old") }
        val calls = mutableListOf<Any>()
        IDEUpdateManager.getInstance().downloadDynamicResource(server.baseUrl + "files/none.zip", 7, "7.zip",
            object : IDEUpdateManager.DynamicResourceDownloadListener {
                override fun onDownloading(progress: Int) {}
                override fun onDownloadSuccess() { calls.add("success") }
                override fun onDownloadFailed(code: Int, closed: Boolean) { calls.add(code) }
            })
        TestSupport.waitFor { calls.isNotEmpty() }
        assertEquals(listOf<Any>(IDEUpdateManager.ERROR_IO), calls)
        assertEquals("old", js.readText())
    }

    @Test fun refusedDownloadFails() {
        // Binding port 0 and then closing the socket gives a local port with nothing listening, so
        // the connection is refused and ERROR_RESPONSE is reported.
        val port = ServerSocket(0).use { it.localPort }
        val calls = download(H5VersionBean("2.0.0", "0".repeat(32), "http://127.0.0.1:$port/ide.zip"))
        assertEquals(listOf<Any>(IDEUpdateManager.ERROR_RESPONSE), calls)
    }
}

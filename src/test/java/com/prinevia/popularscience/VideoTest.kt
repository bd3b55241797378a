/*
 * Robolectric tests of ScreenVideoPlayerActivity: which of a chapter's URLs it plays, falling back
 * when one fails, replacing the chapter on a new intent, and what happens when a video ends.
 * ShadowMediaPlayer simulates playback: media registers a URL with a 1000 ms duration, and the
 * create listener collects every player so that playing can check whether the newest one reached
 * STARTED. Learned-chapter reporting is checked with plain HTTP calls to the server, using a token
 * from login, separately from the app's Retrofit client.
 */
package com.prinevia.popularscience

import android.content.Intent
import android.os.Looper
import com.garvabex.parents.net.bean.response.ChapterInfo
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.prinevia.popularscience.comondata.ChapterInfos
import com.prinevia.popularscience.module.ide.WebTestActivity
import com.prinevia.popularscience.module.videoplayer.FullScreenVideoView
import com.prinevia.popularscience.module.videoplayer.ScreenVideoPlayerActivity
import com.prinevia.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource.toDataSource
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun up() {
            TestSupport.startServer()
        }
    }

    private lateinit var server: StubServer
    /**
     * Filled by the create listener in creation order, so its last entry is the newest player.
     */
    private val players = ArrayList<ShadowMediaPlayer>()

    @Before
    fun setUp() {
        server = TestSupport.startServer()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
    }

    /**
     * The Info holds the title 第N章 and the URL fields in the order mAli, mQiniu, ali, qiniu, and
     * each of them defaults to null.
     */
    private fun chapter(id: Int, type: String, mAli: String? = null, mQiniu: String? = null, ali: String? = null,
                        qiniu: String? = null) = ChapterInfo(id, type, ChapterInfo.Info("第${id}章", null, mAli, mQiniu, ali, qiniu))

    /**
     * MediaInfo(1000, 0) gives a 1000 ms duration with no preparation delay.
     */
    private fun media(url: String) = ShadowMediaPlayer.addMediaInfo(toDataSource(url), MediaInfo(1000, 0))

    private fun start(c: ChapterInfo) = Robolectric.buildActivity(ScreenVideoPlayerActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), ScreenVideoPlayerActivity::class.java)
            .putExtra("chapter", c).putExtra("unit_id", 101).putExtra("course_id", 11).putExtra("class_id", 21)).setup()

    private fun open(c: ChapterInfo): ScreenVideoPlayerActivity = start(c).get()

    /**
     * Sends the token header, and when form is given writes it as the body, which makes the
     * request a POST. The reply is parsed as a JSON object.
     */
    private fun http(path: String, token: String = "", form: String? = null): JsonObject {
        val c = URL(server.baseUrl + path).openConnection() as HttpURLConnection
        c.setRequestProperty("token", token)
        if (form != null) { c.doOutput = true; c.outputStream.write(form.toByteArray()) }
        return Gson().fromJson(c.inputStream.reader().readText(), JsonObject::class.java)
    }

    private fun login(): String {
        // Logs in the second seeded account and stores its token in the preference the app reads.
        val token = http("api/user/login", form = "account=13800000002&password=Abc12345")["data"].asJsonObject["token"].asString
        RuntimeEnvironment.getApplication().getSharedPreferences("token", 0).edit().putString("token", token).commit()
        return token
    }

    private fun learned(token: String) =
        http("api/chapters/learned?unitId=101", token)["data"].asJsonArray.map { it.asJsonObject["chapterId"].asInt }

    private fun playing() = players.lastOrNull()?.state == ShadowMediaPlayer.State.STARTED

    /**
     * 1100 ms runs past the 1000 ms duration that media registers, so playback completes.
     */
    private fun endVideo() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))

    @Test
    fun videoChapterPlaysMobileQiniuUrl() {
        // Only the https form is registered: the mobile qiniu value qn.example.com/m.mp4 has no
        // scheme, is played as https, and is chosen over the mobile ali URL.
        media("https://qn.example.com/m.mp4")
        val activity = open(chapter(1, "VIDEO", "//media.example.com/m.mp4", "qn.example.com/m.mp4", "//media.example.com/hd.mp4"))
        TestSupport.waitFor { playing() }
        assertEquals(toDataSource("https://qn.example.com/m.mp4"), players.last().dataSource)
        assertEquals("第1章", activity.findViewById<android.widget.TextView>(R.id.player_title).text.toString())
    }

    @Test
    fun withoutMobileUrlsTheFirstListEntryIsPlayed() {
        media("http://media.example.com/hd.mp4")
        open(chapter(1, "VIDEO", ali = "//media.example.com/hd.mp4", qiniu = "//qn.example.com/hd.mp4"))
        TestSupport.waitFor { playing() }
        assertEquals(toDataSource("http://media.example.com/hd.mp4"), players.last().dataSource)

        // With only qiniu set, that URL, given http, is the one the video view holds.
        val single = open(chapter(2, "VIDEO", qiniu = "//qn.example.com/hd.mp4"))
        assertEquals("http://qn.example.com/hd.mp4", single.findViewById<FullScreenVideoView>(R.id.video_full).url)
    }

    // 播放页已开着时来了新章节: 换成新章节和它的地址, 不沿用上一章的手机地址
    @Test
    fun newChapterIntentReplacesThePlayingOne() {
        val player = start(chapter(1, "VIDEO", "//media.example.com/m.mp4"))
        player.newIntent(Intent().putExtra("chapter", chapter(2, "VIDEO", ali = "//media.example.com/hd.mp4")))
        assertEquals(2, player.get().chapter!!.id)
        assertEquals("http://media.example.com/hd.mp4", player.get().findViewById<FullScreenVideoView>(R.id.video_full).url)
    }

    @Test
    fun failingUrlSwitchesToTheOther() {
        // The ali URL throws IOException when it is set as the data source, so the player has to
        // move on to the qiniu URL.
        ShadowMediaPlayer.addException(toDataSource("http://media.example.com/hd.mp4"), IOException("broken"))
        media("http://qn.example.com/hd.mp4")
        open(chapter(1, "VIDEO", ali = "//media.example.com/hd.mp4", qiniu = "//qn.example.com/hd.mp4"))
        TestSupport.waitFor { playing() }
        assertEquals(toDataSource("http://qn.example.com/hd.mp4"), players.last().dataSource)
    }

    @Test
    fun completionReportsProgressAndOpensNextVideo() {
        val token = login()
        val first = chapter(1001, "VIDEO", "//media.example.com/v/1001.mp4")
        // The current chapter list is what tells the player which chapter follows when a video
        // ends.
        ChapterInfos.setCurrentChapterInfo(listOf(first, chapter(1002, "VIDEO", mQiniu = "//qn.example.com/v/1002-m.mp4")))
        media("http://media.example.com/v/1001.mp4")
        val activity = open(first)
        TestSupport.waitFor { playing() }
        endVideo()
        TestSupport.waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ScreenVideoPlayerActivity::class.java.name, next.component?.className)
        assertEquals(1002, (next.getSerializableExtra("chapter") as ChapterInfo).id)
        // Completing chapter 1001 reports it to the server as learned.
        assertEquals(listOf(1001), learned(token))
        // The chapter object is marked finished locally as well, and the page itself finishes.
        assertTrue(first.isFinish() && activity.isFinishing)
    }

    @Test
    fun finishedNextChapterOpensWebTestWithoutReport() {
        val token = login()
        val video = chapter(1002, "VIDEO", mQiniu = "//qn.example.com/v/1002-m.mp4")
        // The next chapter is a PROJECT already marked finish, so the player opens WebTestActivity
        // with isChapterSkip set, and learned stays empty.
        ChapterInfos.setCurrentChapterInfo(listOf(video, chapter(1003, "PROJECT").apply { finish = true }))
        media("http://qn.example.com/v/1002-m.mp4")
        val activity = open(video)
        TestSupport.waitFor { playing() }
        endVideo()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(WebTestActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("isChapterSkip", false))
        assertEquals(emptyList<Int>(), learned(token))

        // 最后一章播完直接关闭
        ChapterInfos.setCurrentChapterInfo(listOf(video))
        val last = open(video)
        TestSupport.waitFor { playing() }
        endVideo()
        assertTrue(last.isFinishing)
        // Nothing was started after the last chapter ended.
        assertNull(shadowOf(last).nextStartedActivity)
    }
}

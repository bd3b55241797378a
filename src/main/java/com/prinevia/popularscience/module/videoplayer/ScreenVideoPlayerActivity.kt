/*
 * Full-screen player for one course chapter that chains into the next chapter when playback ends.
 * initView reads the chapter and course ids from the launching intent, picks a URL from the
 * chapter's four URL fields, and starts the video with a FullScreenController that also drives the
 * chapter panel and title. When the video completes, completeJump finds the next chapter, reports
 * progress if needed, and jumpNextChapter routes to a player or web page, forwarding the same ids,
 * then closes this screen. onNewIntent repeats the intent reading and URL choice to replay in
 * place.
 */
package com.prinevia.popularscience.module.videoplayer

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.TextView

import com.facebook.drawee.backends.pipeline.Fresco
import com.garvabex.parents.net.bean.response.ChapterInfo
import com.garvabex.parents.router.RouterEnter
import com.garvabex.videoplayer.player.VideoView
import com.garvabex.videoplayer.ui.BaseActivity
import com.prinevia.popularscience.R
import com.prinevia.popularscience.comondata.ChapterInfos
import com.prinevia.popularscience.extention.checkScheme
import com.prinevia.popularscience.module.ide.presenter.VideoPresenter

class ScreenVideoPlayerActivity : BaseActivity<FullScreenVideoView>() {

    private var mPlayUrl: String? = null
    private var mController: FullScreenController? = null
    /**
     * Chapter being played; it supplies the URLs and title, and is the anchor for finding the next
     * chapter.
     */
    var chapter: ChapterInfo? = null
    private var classId: Int =0
    private var courseId: Int =0
    private var unitId: Int =0
    /**
     * Candidate URLs in a fixed order: mobileAliUrl, mobileQiniuUrl, aliUrl, qiniuUrl, each kept
     * only if non-empty. It is created on first use and cleared on each refresh.
     */
    private var mCirclePlayUrls: MutableList<String>? = null
    private var unitSequence: Int=0
    private var courseName: String?=""
    private var unitName: String?=""
    private var subjectId: Int=0
    var TAG="ScreenVideoPlayerActivity"
    companion object {
        val PLAY_URL_KEY = "play_url"
    }

    override fun getContentView(): View {
        val view = LayoutInflater.from(this).inflate(R.layout.activity_screen_video, null, false)
        mVideoView = view.findViewById(R.id.video_full)
        return view
    }

    override fun getTitleResId(): Int {
        return R.string.str_fullscreen_directly
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * A missing int extra becomes 0 and a missing string becomes "". A chapter extra that is
     * absent or not a ChapterInfo leaves chapter null, so no URL is found afterwards.
     */
    private fun getData(){
        chapter = this.intent?.getSerializableExtra("chapter") as? ChapterInfo
        classId = this.intent.getIntExtra("class_id", 0)
        unitId = this.intent.getIntExtra("unit_id", 0)
        courseId = this.intent.getIntExtra("course_id", 0)
        unitSequence = this.intent.getIntExtra("unitSequence", 0)
        subjectId = this.intent.getIntExtra("subjectId", 0)
        courseName = this.intent?.getStringExtra("courseName")?:""
        unitName = this.intent?.getStringExtra("unitName")?:""

    }
    /**
     * mPlayUrl ends up as the last non-empty mobile URL. With both mobile URLs set, the list is
     * [mobileAliUrl, mobileQiniuUrl, ...] and mPlayUrl is mobileQiniuUrl. aliUrl and qiniuUrl only
     * join the list and are used when neither mobile URL is present.
     */
    fun filterPlayUrl(){
        if (mCirclePlayUrls == null) {
            mCirclePlayUrls = ArrayList()
        }
        mCirclePlayUrls!!.clear()
        mPlayUrl = null
        //阿里云
        val mobileAliUrl =
            chapter?.info?.mobileAliUrl
        if (!TextUtils.isEmpty(mobileAliUrl)) {
            mPlayUrl=mobileAliUrl
            mobileAliUrl?.let{ mCirclePlayUrls!!.add(it) }
        }

        //七牛云
        val mobileQiniuUrl =
            chapter?.info?.mobileQiniuUrl
        if (!TextUtils.isEmpty(mobileQiniuUrl)) {
            mPlayUrl=mobileQiniuUrl
            mobileQiniuUrl?.let{ mCirclePlayUrls!!.add(it) }
        }

        //阿里云
        val aliUrl = chapter?.info?.aliUrl
        if (!TextUtils.isEmpty(aliUrl)) {
            aliUrl?.let{ mCirclePlayUrls!!.add(it) }
        }

        //七牛云
        val qiniuUrl = chapter?.info?.qiniuUrl
        if (!TextUtils.isEmpty(qiniuUrl)) {
            qiniuUrl?.let{ mCirclePlayUrls!!.add(it) }
        }
    }


    override fun initView() {

        // Must run before filterPlayUrl, because the URLs are read from the chapter that getData
        // loads.
        getData()
        // Keeps the display awake during playback; onDestroy clears this flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        Fresco.initialize(this)
        filterPlayUrl()
        if (!TextUtils.isEmpty(mPlayUrl)) {
            mVideoView.setUrl(mPlayUrl?.let { checkScheme(it) })
        } else {
            if (mCirclePlayUrls != null) {
                // The first list entry is played. With only aliUrl and qiniuUrl set, the list is
                // [aliUrl, qiniuUrl] and aliUrl is played.
                if (mCirclePlayUrls!!.size > 0) {
                    mVideoView.setUrl(checkScheme(mCirclePlayUrls!![0]))
                }
            }
        }
        mController = FullScreenController(this)
        mController!!.setActivity(this)
        mController!!.canSeek(true)
        // The controller gets the first two list entries only when at least two URLs were found.
        if (mCirclePlayUrls != null) {
            if (mCirclePlayUrls!!.size > 1) {
                mController!!.setCircuitPlayUrl(mCirclePlayUrls!![0], mCirclePlayUrls!![1])
            }
        }
        mVideoView.setVideoController(mController)
        mVideoView.setScreenScaleType(1)
        mVideoView.startPlay()
        // Playback reaching its end is the only trigger for moving on to the next chapter.
        mVideoView.setVideoCompleteListener(object : VideoView.VideoCompleteListener {
            override fun onVideoPlayCompleted() {
                this@ScreenVideoPlayerActivity.completeJump()
            }
        })


        //章节列表点击
        val mController = mController
        val maskView = mController!!.findViewById<View>(com.garvabex.videoplayer.R.id.view_mask)
        val chapterView = mController.rl_chapter
        if (mController.iv_chapter != null) {
            mController.iv_chapter?.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    // The panel and mask are made visible before their enter animations start, so
                    // the animations are seen.
                    if (chapterView != null && maskView != null) {
                        maskView.visibility = View.VISIBLE
                        chapterView.visibility = View.VISIBLE
                        chapterView.startAnimation(AnimationUtils.loadAnimation(this@ScreenVideoPlayerActivity,
                                R.anim.play_chapter_ljoin_translate_in))
                        maskView.startAnimation(AnimationUtils.loadAnimation(this@ScreenVideoPlayerActivity,
                                R.anim.play_chapter_ljoin_fade_in))
                    }
                }

            })
        }
        if (maskView != null) {
            // Tapping the mask hides both the panel and the mask again, playing the exit
            // animations.
            maskView.setOnClickListener{
                if (chapterView != null) {
                    maskView.visibility=View.GONE
                    chapterView.visibility=View.GONE
                    chapterView.startAnimation(AnimationUtils.loadAnimation(maskView.context, R.anim.play_chapter_ljoin_translate_out))
                    maskView.startAnimation(AnimationUtils.loadAnimation(maskView.context, R.anim.play_chapter_ljoin_fade_out))
                }
            }
        }
        //标题
        val title = mController.findViewById<TextView>(R.id.player_title)
        title.text = chapter?.info?.name
    }

    /**
     * With no next chapter, the screen simply closes. An already-finished next chapter is masked
     * locally and opened at once. Otherwise the current chapter's progress is sent first, and the
     * jump happens only inside the callback, which masks the chapter id from the response. The
     * callback is registered before the send.
     */
    private fun completeJump() {
        val nextChapter: ChapterInfo? = chapter?.let { ChapterInfos.getNextChapter(it) }
        if (nextChapter == null) {
            this.finish()
        } else {
            if (nextChapter.isFinish()) {
                ChapterInfos.maskRecurrentChapterInfo(nextChapter)
                jumpNextChapter(nextChapter)
            } else {
                VideoPresenter.setCallback { learningProgressResponse ->
                    //掩盖当前章
                    ChapterInfos.maskChapterInfo(learningProgressResponse.chapterId)
                    jumpNextChapter(nextChapter)
                }
                VideoPresenter.sendProgress(courseId, unitId, chapter!!.id, classId, chapter!!.itemType)
            }
        }
    }

    /**
     * VIDEO chapters reopen this player route, and PROJECT or EXAM chapters open the web test
     * route with isChapterSkip set. Any other item type opens nothing. The screen finishes in
     * every case. The extra keys match the ones getData reads.
     */
    internal fun jumpNextChapter(chapter: ChapterInfo) {
        if (chapter.itemType.equals("VIDEO")) {

            RouterEnter(this).build("/video/screen").push(hashMapOf(
                    "chapter" to chapter ,
                    "unit_id" to unitId,
                "course_id" to courseId,
                "class_id" to classId,
                "unitSequence" to unitSequence,
                "subjectId" to subjectId,
                "courseName" to courseName,
                "unitName" to unitName ))
        } else if (chapter.itemType.equals("PROJECT") || chapter.itemType.equals("EXAM")) {
            RouterEnter(this).build("/web/test")
                    .push(hashMapOf("chapter" to chapter,"unit_id" to unitId, "course_id" to courseId,
                            "class_id" to classId, "unitSequence" to unitSequence,
                            "isChapterSkip" to true,
                            "subjectId" to subjectId,
                            "courseName" to courseName,
                            "unitName" to unitName))
        }
        this.finish()
    }

    /**
     * setIntent has to come before getData so the new extras are read. The existing controller and
     * listeners are reused, and the URL choice and playback restart mirror initView.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        getData()
        filterPlayUrl()
        if (!TextUtils.isEmpty(mPlayUrl)) {
            mVideoView.setUrl(mPlayUrl?.let { checkScheme(it) })
        } else {
            if (mCirclePlayUrls != null) {
                if (mCirclePlayUrls!!.size > 0) {
                    mVideoView.setUrl(checkScheme(mCirclePlayUrls!![0]))
                }
            }
        }
        mVideoView.startPlay()
        mVideoView.setVideoCompleteListener(object : VideoView.VideoCompleteListener {
            override fun onVideoPlayCompleted() {
                this@ScreenVideoPlayerActivity.completeJump()
            }
        })
    }

    override fun onPause() {
        super.onPause()
        mVideoView?.pause()
    }

    /**
     * Releases the controller once and clears the keep-screen-on flag. On API 27 and later it also
     * requests sensor-based portrait orientation.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (mController != null) {
            mController!!.release()
            mController = null
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
    }

    /**
     * Back closes the player directly. Every other key is handed to the controller.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this@ScreenVideoPlayerActivity.finish()
            return true
        }
        return mController!!.onKeyDown(keyCode, event)
    }

}

/*
 * Opens the locally stored IDE page in a WebView for the chapter passed in the "chapter" extra.
 */
package com.prinevia.popularscience.module.ide

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.garvabex.parents.net.bean.response.ChapterInfo
import com.prinevia.popularscience.R
import com.prinevia.popularscience.upgrade.IDEUpdateManager

/**
 * 编程章节（PROJECT/EXAM）：打开本地IDE页面  路由 /web/test
 */
class WebTestActivity : AppCompatActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_test)
        // The safe cast gives null when the extra is missing or is not a ChapterInfo.
        val chapter = intent.getSerializableExtra("chapter") as? ChapterInfo
        val webView = findViewById<WebView>(R.id.web_test_webview)
        webView.settings.javaScriptEnabled = true
        webView.settings.allowFileAccess = true
        // Builds a file URL under IDEUpdateManager.HT_NEW_IDE_BASE_PATH and passes the chapter id
        // as the chapterId query parameter. The JavaScript and file access settings above let the
        // local page run its scripts and load files.
        webView.loadUrl("file://" + IDEUpdateManager.HT_NEW_IDE_BASE_PATH + "res/ide/index.html?chapterId=" + chapter?.id)
    }
}

/*
 * Loads the URL from the "weburl" extra in a WebView with JavaScript turned on. If the extra is
 * missing, it loads an empty URL.
 */
package com.prinevia.popularscience.module.setting

import android.os.Bundle
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.prinevia.popularscience.R
import kotlinx.android.synthetic.main.activity_receive_course.*

//领课页面
class Receive_course_Activity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receive_course)
        receive_course_wb.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        receive_course_wb.webViewClient = WebViewClient()
        receive_course_wb.loadUrl(intent.getStringExtra("weburl") ?: "")
    }
}

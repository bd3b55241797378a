/*
 * Loads the children's privacy page into a WebView from initData, not initView, and wires a back
 * button that closes the screen and then reports the click.
 */
package com.prinevia.popularscience.module.setting

import android.webkit.WebView
import com.garvabex.data_track.aspect.HTAutoTrackHelper
import com.garvabex.parents.pattern.BaseStateTitleActivity
import com.prinevia.popularscience.R
import kotlinx.android.synthetic.main.activity_privacy_three.*

class Privacy_three_Activity : BaseStateTitleActivity() {


    override fun getLayoutId(): Int =R.layout.activity_privacy_three

    override fun getTitleContent(): String = ""

    override fun onNetReConnected(isReconnect: Boolean) {}

    override fun initView() {

    }

    override fun initData() {
        // This local lookup shadows the synthetic property of the same name; both point to the
        // view with this id.
        var py_three_wb: WebView = findViewById(R.id.py_three_wb)
        py_three_wb.loadUrl("https://agreements.example/agreement-kids-privacy.html?platform=btocApp")

        py_three_back.setOnClickListener {
            finish()
            HTAutoTrackHelper.trackViewOnClick(it)
        }
    }

    override fun onNetUnConnected() {}


}

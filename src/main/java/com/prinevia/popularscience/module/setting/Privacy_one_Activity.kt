/*
 * Shows a user agreement page in a WebView that loads in initView, with a back button that closes
 * the screen.
 */
package com.prinevia.popularscience.module.setting

import com.garvabex.data_track.aspect.HTAutoTrackHelper
import com.garvabex.parents.pattern.BaseStateTitleActivity
import com.prinevia.popularscience.R
import kotlinx.android.synthetic.main.activity_privacy_one.*

class Privacy_one_Activity : BaseStateTitleActivity() {
    override fun getLayoutId(): Int = R.layout.activity_privacy_one

    override fun getTitleContent(): String = ""

    override fun onNetReConnected(isReconnect: Boolean) {}

    override fun initView() {
        py_one_wb.loadUrl("https://agreements.example/agreement-user.html?platform=btocApp")
        py_one_back.setOnClickListener {
            // finish runs first; the tracking helper then records the clicked button.
            finish()
            HTAutoTrackHelper.trackViewOnClick(it)
        }
    }

    override fun initData() {


    }

    override fun onNetUnConnected() {}
}

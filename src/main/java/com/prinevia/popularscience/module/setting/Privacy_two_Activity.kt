/*
 * Loads the privacy policy page into the layout's WebView and wires a back button that finishes
 * the activity and records the click.
 */
package com.prinevia.popularscience.module.setting

import com.garvabex.data_track.aspect.HTAutoTrackHelper
import com.garvabex.parents.pattern.BaseStateTitleActivity
import com.prinevia.popularscience.R
import kotlinx.android.synthetic.main.activity_privacy_two_.*

class Privacy_two_Activity : BaseStateTitleActivity() {


    override fun getLayoutId(): Int  = R.layout.activity_privacy_two_

    override fun getTitleContent(): String = ""

    override fun onNetReConnected(isReconnect: Boolean) {}

    override fun initView() {

    }

    override fun initData() {
        // initView is empty, so the page load and the listener setup happen only when initData
        // runs.
        py_two_wb.loadUrl("https://agreements.example/agreement-privacy.html?platform=btocApp")
        py_two_back.setOnClickListener {
            finish()
            HTAutoTrackHelper.trackViewOnClick(it)
        }
    }

    override fun onNetUnConnected() {}


}

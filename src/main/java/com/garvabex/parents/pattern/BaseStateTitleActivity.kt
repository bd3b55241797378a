/*
 * Uses a title layout as the content frame, and writes getTitleContent() into its base_title_text
 * view after the base state view is set up.
 */
package com.garvabex.parents.pattern

import android.widget.TextView

/**
 * 带标题栏的BaseStateActivity, 标题取getTitleContent()
 */
abstract class BaseStateTitleActivity : BaseStateActivity() {

    abstract fun getTitleContent(): String

    override fun getContentViewLayoutId(): Int {
        return R.layout.base_title_content_layout
    }

    override fun initStateView() {
        super.initStateView()
        findViewById<TextView>(R.id.base_title_text).text = getTitleContent()
    }
}

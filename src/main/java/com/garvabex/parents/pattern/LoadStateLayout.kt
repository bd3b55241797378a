/*
 * FrameLayout that stacks a page's content view under full-size loading, network-error, empty and
 * error overlays. refreshView sets every child's visibility from a state number and shows only the
 * matching child, or none for numbers outside 1..5. initStateView adds the content once. Tapping
 * the network-error view runs the last retry callback passed to refreshView.
 */
package com.garvabex.parents.pattern

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * 页面状态布局: 1 加载中, 2 内容, 3 网络异常(点击重试), 4 空数据, 5 加载出错
 */
class LoadStateLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private var contentView: View? = null
    private var retry: (() -> Unit)? = null
    private val loadingView = ProgressBar(context)
    private val netErrorView = stateText("当前网络异常,请检查网络设置\n点击重试")
    private val emptyView = stateText("暂无数据")
    private val errorView = stateText("加载失败")

    init {
        addView(loadingView, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER))
        addView(netErrorView)
        addView(emptyView)
        addView(errorView)
        netErrorView.setOnClickListener { retry?.invoke() }
        // Starts in state 2 before any content exists, so every overlay is hidden and the frame is
        // empty.
        refreshView(2)
    }

    private fun stateText(text: String) = TextView(context).apply {
        this.text = text
        gravity = Gravity.CENTER
        setTextColor(Color.GRAY)
        setBackgroundColor(Color.WHITE)
        layoutParams = FrameLayout.LayoutParams(MATCH, MATCH)
    }

    /**
     * 把页面布局放进来, 只放一次
     */
    fun initStateView(layoutId: Int) {
        if (contentView != null) return
        // Inflated with this as parent but not attached, so the layout root's own LayoutParams
        // apply when it is added.
        val view = LayoutInflater.from(context).inflate(layoutId, this, false)
        // Index 0 draws the content beneath the overlays that init added earlier.
        addView(view, 0)
        contentView = view
    }

    fun refreshView(state: Int, retry: (() -> Unit)? = null) {
        // A null retry keeps the previous callback, so refreshView(1) after refreshView(3, retry)
        // still leaves that retry set.
        if (retry != null) {
            this.retry = retry
        }
        // Example: state 3 shows only netErrorView, and state 6 hides every child.
        loadingView.visibility = if (state == 1) View.VISIBLE else View.GONE
        contentView?.visibility = if (state == 2) View.VISIBLE else View.GONE
        netErrorView.visibility = if (state == 3) View.VISIBLE else View.GONE
        emptyView.visibility = if (state == 4) View.VISIBLE else View.GONE
        errorView.visibility = if (state == 5) View.VISIBLE else View.GONE
    }

    private companion object {
        const val WRAP = FrameLayout.LayoutParams.WRAP_CONTENT
        const val MATCH = FrameLayout.LayoutParams.MATCH_PARENT
    }
}

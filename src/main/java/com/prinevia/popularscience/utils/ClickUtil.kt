/*
 * Two click guards share a 500 ms window: isMultiClick keeps one last-click time for the whole
 * process, while each View.onClick listener keeps its own in a captured variable, and onClickView
 * exposes the extension to Java callers.
 */
package com.prinevia.popularscience.utils

import android.os.SystemClock
import android.view.View

private const val CLICK_INTERVAL = 500L
private var lastClickTime = 0L

// 两次点击间隔过短返回 true
fun isMultiClick(): Boolean {
    val now = SystemClock.elapsedRealtime()
    // A rejected click leaves lastClickTime unchanged, so taps at 1000, 1300 and 1600 ms give
    // false, true, false (1600 - 1000 = 600 ≥ 500).
    val multi = lastClickTime != 0L && now - lastClickTime in 0 until CLICK_INTERVAL
    if (!multi) lastClickTime = now
    return multi
}

// 防重复点击
fun View.onClick(action: (View) -> Unit) {
    var last = 0L
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (last == 0L || now - last >= CLICK_INTERVAL) {
            last = now
            action(it)
        }
    }
}

@JvmName("onClickView")
fun onClick(view: View, action: (View) -> Unit) = view.onClick(action)

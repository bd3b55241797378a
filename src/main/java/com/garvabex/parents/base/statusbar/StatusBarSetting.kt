/*
 * Sets the status bar color and the light or dark icon style on an activity's window.
 */
package com.garvabex.parents.base.statusbar

import android.app.Activity
import android.view.View
import android.view.WindowManager

object StatusBarSetting {

    fun setStatusBarColor(activity: Activity, color: Int) {
        val window = activity.window
        // statusBarColor only takes effect when the translucent flag is off and the
        // system-bar-background flag is on.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = color
    }

    /**
     * dark为true时状态栏文字和图标为深色(适合浅色背景)
     */
    fun setStatusBarMode(activity: Activity, dark: Boolean) {
        val decor = activity.window.decorView
        val flags = decor.systemUiVisibility
        decor.systemUiVisibility = if (dark) {
            flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            // Clearing just the light-status-bar bit keeps the other system UI flags already set
            // on the decor view.
            flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }
}

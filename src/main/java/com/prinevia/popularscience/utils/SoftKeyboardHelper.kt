/*
 * Hides an activity's soft keyboard via the focused view's window token, falling back to the decor
 * view when nothing has focus.
 */
package com.prinevia.popularscience.utils

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

object SoftKeyboardHelper {
    //收起软键盘
    @JvmStatic
    fun hideSoftKeyboardOnAct(activity: Activity) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        val token = (activity.currentFocus ?: activity.window.decorView).windowToken
        imm?.hideSoftInputFromWindow(token, 0)
    }
}

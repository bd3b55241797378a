/*
 * A non-cancelable, title-less dialog with a transparent window that holds a ProgressBar for one
 * page. show and cancel check the dialog's state first. After destroyView drops the dialog, later
 * show calls do nothing.
 */
package com.garvabex.parents.base

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.widget.ProgressBar

/**
 * 页面上的加载框: 透明背景的对话框里放一个转圈
 */
class LoadingView(private val activity: Activity) {
    private val progress = ProgressBar(activity)
    private var dialog: Dialog? = Dialog(activity).apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(progress)
        setCancelable(false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    fun show() {
        val d = dialog ?: return
        // Skips a finishing activity and a dialog that is already showing, so repeated calls show
        // it once.
        if (!activity.isFinishing && !d.isShowing) {
            d.show()
        }
    }

    /**
     * Changes only the spinner's visibility; the dialog stays shown or dismissed as it was.
     */
    fun startAnim() {
        progress.visibility = View.VISIBLE
    }

    fun stopAnim() {
        progress.visibility = View.GONE
    }

    fun cancel() {
        if (dialog?.isShowing == true) {
            dialog?.dismiss()
        }
    }

    // 页面销毁后不再使用
    fun destroyView() {
        cancel()
        // With dialog null, show returns at once and cancel finds nothing to dismiss.
        dialog = null
    }
}

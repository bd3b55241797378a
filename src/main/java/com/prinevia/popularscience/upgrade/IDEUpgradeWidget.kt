/*
 * Shows a non-cancelable progress dialog for a manual download of the coding resources.
 * downloadStart opens it at 0%, showProgress updates the bar and label, and downloadSuccess or
 * downloadFailed closes it. The cancel button stops IDEUpdateManager, clears
 * IDEUpgradeService.isRunning and then runs the listener set with setCancelListener.
 */
package com.prinevia.popularscience.upgrade

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.garvabex.parents.net.bean.response.H5VersionBean
import com.prinevia.popularscience.R

/**
 * 手动下载编程资源时的进度弹窗
 */
class IDEUpgradeWidget(private val context: Context) {

    private var dialog: Dialog? = null
    private var cancelListener: View.OnClickListener? = null

    fun setCancelListener(listener: View.OnClickListener) {
        cancelListener = listener
    }

    fun downloadStart(activity: Activity, bean: H5VersionBean) {
        // Closes any earlier dialog first. Nothing is shown when the activity is finishing,
        // because its window cannot take a new dialog.
        dismiss()
        if (activity.isFinishing) return
        val d = Dialog(activity)
        d.setContentView(R.layout.widget_ide_upgrade)
        d.setCancelable(false)
        d.findViewById<View>(R.id.ide_upgrade_cancel).setOnClickListener { view ->
            // 取消下载后继续原来的操作
            IDEUpdateManager.getInstance().cancel(true)
            IDEUpgradeService.isRunning = false
            dismiss()
            cancelListener?.onClick(view)
        }
        dialog = d
        d.show()
        showProgress(0)
    }

    fun showProgress(progress: Int) {
        // Does nothing if the dialog was dismissed or never opened.
        val d = dialog ?: return
        d.findViewById<ProgressBar>(R.id.ide_upgrade_progress).progress = progress
        d.findViewById<TextView>(R.id.ide_upgrade_percent).text = "$progress%"
    }

    fun downloadSuccess(bean: H5VersionBean) {
        dismiss()
    }

    fun downloadFailed(bean: H5VersionBean, reason: Int) {
        // 已取消（弹窗已关闭）时不再提示
        if (dialog?.isShowing != true) return
        dismiss()
        val msg = when (reason) {
            IDEUpdateManager.ERROR_DATA -> "资源校验失败"
            IDEUpdateManager.ERROR_DISK -> "存储空间不足"
            IDEUpdateManager.ERROR_IO -> "资源保存失败"
            else -> "网络异常"
        }
        Toast.makeText(context, "编程资源下载失败：$msg", Toast.LENGTH_SHORT).show()
    }

    private fun dismiss() {
        if (dialog?.isShowing == true) {
            dialog?.dismiss()
        }
        dialog = null
    }
}

/*
 * Shows a non-cancelable agreement dialog from the privacy_window layout. Tapping pw_not_in_use
 * only shows a toast and leaves the dialog open, while pw_yes closes it and then runs onAgree.
 */
package com.prinevia.popularscience.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.TextView
import com.garvabex.parents.common.util.ToastUtil
import com.prinevia.popularscience.R

// 用户协议弹窗：同意后回调 onAgree
class ProtocolDialog(context: Context, private val onAgree: () -> Unit) : Dialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.privacy_window)
        setCancelable(false)
        findViewById<TextView>(R.id.pw_not_in_use).setOnClickListener {
            ToastUtil.showToast("您需要同意后才可以继续使用示例公司提供的服务")
        }
        findViewById<TextView>(R.id.pw_yes).setOnClickListener {
            // The dialog is dismissed before onAgree runs, so the callback can open other screens
            // after this dialog is gone.
            dismiss()
            onAgree()
        }
    }
}

/*
 * Picks a sex from a two-item dialog and updates the personal information screen's label and
 * sexcount. It then saves the change with the screen's current name and gradeId.
 */
package com.prinevia.popularscience.module.setting

import android.app.AlertDialog
import android.view.View
import com.garvabex.parents.base.user.UserManager
import kotlinx.android.synthetic.main.activity_personal_information.*

/**
 * 修改性别：选择后保存到服务器并显示
 */
class SexClickListener(private val activity: Personal_informationActivity, private val token: String?) : View.OnClickListener {
    override fun onClick(v: View?) {
        val items = arrayOf("男", "女")
        AlertDialog.Builder(activity).setTitle("选择性别").setItems(items) { dialog, which ->
            dialog.dismiss()
            // Index 0 (男) becomes 1 and index 1 (女) becomes 2, the same coding that
            // ClassClickListener reads back from the label.
            activity.sexcount = which + 1
            activity.plin_msex.text = items[which]
            activity.mPresenter.getUpdatainformation(UserManager.getInstance().userId, activity.name,
                which + 1, activity.gradeId ?: 0, token ?: "")
        }.show()
    }
}

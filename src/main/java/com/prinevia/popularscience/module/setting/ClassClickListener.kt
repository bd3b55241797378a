/*
 * Lets the user pick a grade from a dialog and updates the personal information screen's label and
 * gradeId. It then saves the change to the server with the current name and sex.
 */
package com.prinevia.popularscience.module.setting

import android.app.AlertDialog
import android.view.View
import com.garvabex.parents.base.user.UserManager
import kotlinx.android.synthetic.main.activity_personal_information.*

private val grades = arrayOf("一年级", "二年级", "三年级", "四年级", "五年级", "六年级", "七年级", "八年级", "九年级")

// 当前显示的性别：1 男，2 女
private fun Personal_informationActivity.shownSex() = if (plin_msex.text.toString() == "男") 1 else 2

/**
 * 修改年级：年级id 1..9 对应 一年级..九年级
 */
class ClassClickListener(private val activity: Personal_informationActivity, private val token: String?) : View.OnClickListener {
    override fun onClick(v: View?) {
        AlertDialog.Builder(activity).setTitle("选择年级").setItems(grades) { dialog, which ->
            dialog.dismiss()
            // The index is zero-based, so picking 三年级 (which 2) stores and sends gradeId 3.
            activity.gradeId = which + 1
            activity.plin_mclass.text = grades[which]
            // Sex is read back from the plin_msex label, and any text other than 男 gives 2. A null
            // token is sent as an empty string.
            activity.mPresenter.getUpdatainformation(UserManager.getInstance().userId, activity.name,
                activity.shownSex(), which + 1, token ?: "")
        }.show()
    }
}

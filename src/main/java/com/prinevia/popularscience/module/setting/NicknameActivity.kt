/*
 * Edits the student's name. The field starts with the "name" extra, and save validates the trimmed
 * text before sending it through MainPresenter with the sex and grade extras. On success the
 * screen shows a toast, posts two String events on EventBus and closes; on failure LoginTool
 * decides whether the login has expired. The other View callbacks are empty because this screen
 * only updates info.
 */
package com.prinevia.popularscience.module.setting

import android.content.Context
import com.google.gson.JsonElement
import com.garvabex.parents.base.user.UserInfoBean
import com.garvabex.parents.base.user.UserManager
import com.garvabex.parents.common.util.ToastUtil
import com.garvabex.parents.net.bean.response.PersonalcenterBean
import com.garvabex.parents.pattern.BaseMvpActivityNoTitle
import com.prinevia.popularscience.R
import com.prinevia.popularscience.module.main.contract.MainContract
import com.prinevia.popularscience.module.main.presenter.MainPresenter
import com.prinevia.popularscience.pages.login.util.LoginTool
import com.prinevia.popularscience.utils.SoftKeyboardHelper
import com.prinevia.popularscience.utils.onClick
import kotlinx.android.synthetic.main.activity_nickname.*
import org.greenrobot.eventbus.EventBus

/**
 * 修改名字：保存到服务器后通知首页证书需刷新, 再把新名字发给个人信息页
 */
class NicknameActivity : BaseMvpActivityNoTitle<MainContract.Presenter>(), MainContract.View {
    /**
     * Kept in a field so that putUpdatainformation can post the name that was actually sent.
     */
    private var newName = ""

    override fun createPresenter(): MainContract.Presenter = MainPresenter()

    override fun getLayoutId(): Int = R.layout.activity_nickname

    override fun initView() {
        nickname_edit.setText(intent.extras?.getString("name") ?: "")
        nickname_back.setOnClickListener { finish() }
        nickname_save.onClick {
            SoftKeyboardHelper.hideSoftKeyboardOnAct(this)
            newName = nickname_edit.text.toString().trim()
            // Length is counted after trim, so " a " (length 1) is rejected and "ab" passes.
            if (newName.length !in 2..17) {
                ToastUtil.showToast("名字长度为2-17个字")
                return@onClick
            }
            // Reads the same preference file and key as getLoginToken; a missing token becomes an
            // empty string.
            val token = getSharedPreferences("token", Context.MODE_PRIVATE).getString("token", "") ?: ""
            // 性别、年级沿用个人信息页传来的值
            val extras = intent.extras
            mPresenter.getUpdatainformation(UserManager.getInstance().userId, newName,
                extras?.getInt("sex") ?: 0, extras?.getInt("gradeId") ?: 0, token)
        }
    }

    override fun initData() {}

    override fun putUpdatainformation(get: JsonElement?) {
        ToastUtil.showToast("修改成功")
        // Both posts are Strings, so a subscriber on String receives the refresh marker first and
        // then the new name.
        EventBus.getDefault().post("nicknamerefresh")
        EventBus.getDefault().post(newName)
        finish()
    }

    override fun putUpdata(error: String, errorCode: Int) {
        // An expired login clears the token and restarts MainActivity; any other error is shown as
        // a toast.
        LoginTool.loginTimeOut(this, error, errorCode)
    }

    override fun putselectStudent(data: PersonalcenterBean) {}

    override fun putAboutLogin(error: String, errCode: Int) {}

    override fun putRegisteredstatus(get: JsonElement) {}

    override fun AboutLogin(data: UserInfoBean) {}

    override fun onNetError(netType: Int, erMsg: String, errCode: Int, response: String) {}
}

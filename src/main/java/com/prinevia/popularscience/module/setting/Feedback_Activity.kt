/*
 * Collects feedback text and an optional phone number and submits them with the user id from the
 * launching intent. initView wires the back button, a live character counter and the submit
 * button. Submitting validates the input locally before calling the presenter. putFeedBack closes
 * the screen on success, and putFeedBackError passes the error message and code to
 * LoginTool.loginTimeOut.
 */
package com.prinevia.popularscience.module.setting

import android.text.Editable
import android.text.TextWatcher

import com.google.gson.JsonElement
import com.garvabex.data_track.aspect.HTAutoTrackHelper
import com.garvabex.parents.common.util.ToastUtil
import com.garvabex.parents.pattern.BaseMvpActivityNoTitle
import com.prinevia.popularscience.R
import com.prinevia.popularscience.module.setting.contract.FeedbackContract
import com.prinevia.popularscience.module.setting.presenter.FeedbackPresenter
import com.prinevia.popularscience.pages.login.util.LoginTool
import com.prinevia.popularscience.utils.onClick

import kotlinx.android.synthetic.main.activity_feedback.*

class Feedback_Activity : BaseMvpActivityNoTitle<FeedbackContract.Presenter>(), FeedbackContract.View {

    override fun createPresenter(): FeedbackContract.Presenter {
        return FeedbackPresenter()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_feedback
    }

    override fun initView() {
        //获取userID
        val extras = intent.extras
        // Null only when the intent has no extras, in which case userId!! at submit time throws.
        var userId = extras?.getInt("id")
        //退出
        feedback_back.setOnClickListener {
            finish()
            HTAutoTrackHelper.trackViewOnClick(it)
        }
        //监听输入字数
        feedback_desc.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val length = feedback_desc.length()
                // Shows the current character count against 200, for example 37 characters gives
                // "37/200".
                feedback_number.text = "$length/200"
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
        //提交反馈
        feedback_next.onClick {
            val feedbackTv3 = feedback_desc.text.toString()
            val feedbackTv4 = feedback_tv4.text.toString()
            // Text shorter than five characters, for example "abcd", is rejected before any
            // request is made.
            if (feedbackTv3?.length!! < 5) {
                ToastUtil.showToast("至少输入五个字")
                return@onClick
            }
            // The phone number is optional: an empty field passes, exactly 11 characters pass, and
            // any other length, such as 10, is rejected.
            if (feedbackTv4?.length !=11&&feedbackTv4?.length!! > 0){
                ToastUtil.showToast("手机格式不正确")
                return@onClick
            }
            mPresenter.getFeedBack(feedbackTv3, feedbackTv4, userId!!)
        }

    }

    override fun initData() {

    }

    override fun putFeedBack(get: JsonElement?) {
        ToastUtil.showToast("提交成功")
        finish()
    }

    override fun putFeedBackError(error: String, errorCode: Int) {

        // Both the message and the code are handed over, so LoginTool can tell a session timeout
        // apart from other errors.
        LoginTool.loginTimeOut(this, error, errorCode)
    }

    override fun onNetError(netType: Int, erMsg: String, errCode: Int, response: String) {

    }

    override fun onNetReConnected(isReconnect: Boolean) {

    }

    override fun onNetUnConnected() {

    }
}

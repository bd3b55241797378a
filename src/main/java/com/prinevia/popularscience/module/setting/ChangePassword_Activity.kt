/*
 * Lets a signed-in user change their password and then forces a fresh login. initView fills the
 * two hint labels and calls initOnClick, which wires the back button, the submit button, live
 * format checks on both password fields and show/hide toggles. Submitting sends the old and new
 * passwords, the user id from the launching intent and the token from the "token" preferences to
 * the presenter. The presenter answers through putPassword on success or putPassworderror on
 * failure. On success the new password's digest replaces the one in the "userpass" preferences and
 * the token preferences are cleared before MainActivity is restarted.
 */
package com.prinevia.popularscience.module.setting

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.View

import com.google.gson.JsonElement
import com.garvabex.data_track.aspect.HTAutoTrackHelper
import com.garvabex.parents.common.util.ToastUtil
import com.garvabex.parents.pattern.BaseMvpActivityNoTitle
import com.prinevia.popularscience.R
import com.prinevia.popularscience.module.main.MainActivity
import com.prinevia.popularscience.module.setting.contract.ChangePasswordContract
import com.prinevia.popularscience.module.setting.presenter.ChangePasswoedPresenter
import com.prinevia.popularscience.pages.login.util.passwordDigest
import com.prinevia.popularscience.utils.SoftKeyboardHelper
import com.prinevia.popularscience.utils.onClick

import kotlinx.android.synthetic.main.activity_change_password.*

import org.greenrobot.eventbus.EventBus

class ChangePassword_Activity : BaseMvpActivityNoTitle<ChangePasswordContract.Presenter>(), ChangePasswordContract.View {


    /**
     * 设置点击事件
     */
    private fun initOnClick() {
        //获取userId
        val extras = intent.extras
        // Read once when the listeners are set up and captured by the submit handler; it is null
        // only when the intent carries no extras, which makes the userId!! below throw.
        var userId = extras?.getInt("id")
        //取出token
        val sharedPreferences: SharedPreferences? = getSharedPreferences("token", Context.MODE_PRIVATE)
        // Defaults to an empty string when no token is stored, so the request below still goes
        // out, just with an empty token.
        val token: String? = sharedPreferences?.getString("token", "")
        //退出
        cp_back.setOnClickListener {
            finish()
            HTAutoTrackHelper.trackViewOnClick(it)
        }
        //点击确定
        cp_ok.onClick {

            SoftKeyboardHelper.hideSoftKeyboardOnAct(this)
            // The digest saved under "userpass" at login or by putPassword is compared with the
            // digest of the typed old password, so both sides must use the same passwordDigest.
            val getpassword= getSharedPreferences("userpass", MODE_PRIVATE).getString("userpass", "")
            if (getpassword != passwordDigest(cp_passwordold.text.toString())){
                cp_tv3.text = "输入密码错误"
            }
            val passwordold = cp_passwordold.text.toString()
            val passwordnew = cp_passwordnew.text.toString()
            // The request is sent whatever the local comparison above found; any rejection comes
            // back through putPassworderror.
            if (token != null) {
                mPresenter.getPassword(passwordold, passwordnew, userId!!, token)
            }
        }
        //旧密码只能输入6-16位
        cp_passwordold.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val cpPasswordold = cp_passwordold.text.toString()
                // Only the length is checked here: "12345" (5) shows the message, "123456" (6)
                // hides it, and 17 characters show it again.
                if (cpPasswordold.length < 6 || cpPasswordold.length > 16) {
                    cp_tv3.text = "密码必须是6-16位"
                    cp_tv3.visibility = View.VISIBLE
                } else {
                    cp_tv3.visibility = View.GONE
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
        //校验新密码格式
        cp_passwordnew.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The lookaheads require at least one uppercase letter, one lowercase letter and
                // one digit, so "Abcdefg1" passes while "abcdefg1" fails for lack of an uppercase
                // letter.
                val regex = Regex("(?=.*[A-Z])(?=.*[a-z])(?=.*[0-9])([a-z]*[A-Z]*\\s*).{8,15}")
                val CheckPassword = cp_passwordnew.text.toString()
                if (regex.matches(CheckPassword)) {
                    cp_tv4.visibility = View.GONE
                } else {
                    cp_tv4.text = "（8-15位、由数字+大小写英文字母+特殊符号组成）"
                    cp_tv4.visibility = View.VISIBLE
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
        // Checked shows the old password as plain text with the xianshi icon; unchecked masks it
        // again with the yincang icon.
        cp_select.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                Log.e("TAG", "值${isChecked}")
                cp_passwordold.transformationMethod = HideReturnsTransformationMethod.getInstance()
                cp_select.setBackgroundResource(R.mipmap.xianshi)
            } else {
                cp_passwordold.transformationMethod = PasswordTransformationMethod.getInstance()
                cp_select.setBackgroundResource(R.mipmap.yincang)
            }
            HTAutoTrackHelper.trackViewOnClick(buttonView)
        }
        // Same toggle as above, applied to the new-password field.
        cp_select2.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                Log.e("TAG", "值${isChecked}")
                cp_passwordnew.transformationMethod = HideReturnsTransformationMethod.getInstance()
                cp_select2.setBackgroundResource(R.mipmap.xianshi)
            } else {
                cp_passwordnew.transformationMethod = PasswordTransformationMethod.getInstance()
                cp_select2.setBackgroundResource(R.mipmap.yincang)
            }
            HTAutoTrackHelper.trackViewOnClick(buttonView)
        }

    }

    //修改密码成功
    override fun putPassword(get: JsonElement?) {
        // Only a JSON value whose string is "true" counts as success; any other response leaves
        // the screen as it is.
        if (get?.asString=="true"){
            // 新密码的摘要, 注销页据此比对
            val tv4passssword = passwordDigest(cp_passwordnew.text.toString())
            val edit: SharedPreferences.Editor? = this.getSharedPreferences("userpass", Context.MODE_PRIVATE)?.edit()
            edit?.putString("userpass", tv4passssword)
            // commit writes synchronously, so the new digest is stored before the token is cleared
            // and the activity finishes.
            edit?.commit()
            ToastUtil.showToast("修改成功，请您重新登陆")
            val sp = getSharedPreferences("token", Context.MODE_PRIVATE)
            // Clearing every key in the "token" file logs the user out, which matches the toast
            // asking them to sign in again.
            if (sp != null){sp.edit().clear().commit() }   //清空token
            val intent = Intent(this, MainActivity::class.java)
            // Posted as a sticky event, so subscribers that register after this call still receive
            // "close".
            EventBus.getDefault().postSticky("close")
            val bundle = Bundle()
            bundle.putString("desc", "desc")
            intent.putExtras(bundle)
            this.startActivity(intent)
            this.finish()
        }

    }
    //修改密码失败
    override fun putPassworderror(error: String) {
        ToastUtil.showToast(error)
    }

    override fun createPresenter(): ChangePasswordContract.Presenter {
        // Each activity instance creates its own presenter through this factory.
        return ChangePasswoedPresenter()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_change_password
    }

    override fun initView() {
        cp_tv3.text="请您输入密码"
        cp_tv4.text="请您输入密码"
        initOnClick()
    }

    override fun initData() {

    }

    override fun onNetError(netType: Int, erMsg: String, errCode: Int, response: String) {

    }
}

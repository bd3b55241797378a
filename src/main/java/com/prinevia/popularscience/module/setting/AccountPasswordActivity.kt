/*
 * Asks the signed-in user to re-enter their password and sends it, with the stored token, to
 * AccountPasswordPresenter. The account number comes from the "number" preferences, and the token
 * from the "token" preferences. A "desc" value comes from the launching intent. While typing, the
 * input's passwordDigest is compared with the stored "userpass" value to show or hide a mismatch
 * prompt. When the server reply is "true", the token preferences are cleared, MainActivity is
 * started, a sticky "close" event is posted and this screen finishes. Errors go to
 * LoginTool.loginTimeOut.
 */
package com.prinevia.popularscience.module.setting

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import com.google.gson.JsonElement
import com.garvabex.parents.common.util.ToastUtil
import com.garvabex.parents.pattern.BaseMvpActivityNoTitle
import com.prinevia.popularscience.R
import com.prinevia.popularscience.module.main.MainActivity
import com.prinevia.popularscience.module.setting.contract.AccountPasswordContract
import com.prinevia.popularscience.module.setting.presenter.AccountPasswordPresenter
import com.prinevia.popularscience.pages.login.util.LoginTool
import com.prinevia.popularscience.pages.login.util.passwordDigest
import com.prinevia.popularscience.utils.onClick
import kotlinx.android.synthetic.main.activity_account_password.*
import org.greenrobot.eventbus.EventBus

class AccountPasswordActivity : BaseMvpActivityNoTitle<AccountPasswordContract.Presenter>(), AccountPasswordContract.View {


    /**
     * Set in initOnClick from the intent extras. It stays null if no "desc" extra was passed, and
     * desc.toString() then sends the text "null".
     */
    private var desc: String? = null
    override fun initView() {

        //读取本地存储id
        val sharedPreferences: SharedPreferences = getSharedPreferences(
            "number",
            Context.MODE_PRIVATE
        );
        // Falls back to an empty string when no number was stored, so ap_id shows blank.
        val number = sharedPreferences.getString("number", "");

        //展示账号
        ap_id.setText(number)

        initOnClick()
    }

    private fun initOnClick() {
        //读取本地存放的token
        val sharedPreferences: SharedPreferences? = getSharedPreferences(
            "token",
            Context.MODE_PRIVATE
        );
        // Read once, when the listeners are set up. A missing key yields "", which is non-null, so
        // the confirm click still calls the presenter with an empty token.
        val token = sharedPreferences?.getString("token", "")

        //接收传过来的值
        val extra: Bundle? = intent.extras
        desc = extra?.getString("desc")


        ap_back.setOnClickListener {
            finish()
        }

        //编辑框的监听器
        ap_password.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s2: Editable?) {
                //获取编辑框内容
                val account = ap_password.text.toString()
                //获取本地存储的密码
                val sharedPreferences: SharedPreferences = getSharedPreferences(
                    "userpass",
                    Context.MODE_PRIVATE
                );
                val userpass = sharedPreferences.getString("userpass", "");

                Log.e("AccountPassword", "afterTextChanged")

                // The stored "userpass" is compared with the digest of the input, not with the raw
                // text. The prompt shows whenever the two differ.
                if (passwordDigest(account) == userpass) {

                    ap_password_prompt.visibility = View.GONE
                } else {

                    ap_password_prompt.visibility = View.VISIBLE
                }
                // Runs after the comparison, so empty input always hides the prompt even though it
                // does not match.
                if(account.isEmpty()){
                    ap_password_prompt.visibility = View.GONE
                }

            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {

            }
        })

        // The click does not check the prompt state. It sends the request whatever the live
        // comparison showed.
        ap_ok.onClick {
            //获取已经成功登录的id前台展示是账号但是后台要用id
            val id = ap_id.text.toString()
            //获取输入的密码
            val password = ap_password.text.toString()

            token?.let { it1 -> mPresenter.getAccountPassword(id, password, desc.toString(), it1) }


        }
    }

    override fun createPresenter(): AccountPasswordContract.Presenter {

        return AccountPasswordPresenter()
    }


    override fun initData() {

    }


    override fun putAccountPassword(get: JsonElement) {
        // Only the exact string "true" acts. Any other value leaves the screen unchanged with no
        // message.
        if(get.asString == "true"){
            ToastUtil.showToast("注销成功")
            //清空存储的token
            val sharedPreferences: SharedPreferences? = getSharedPreferences(
                "token",
                Context.MODE_PRIVATE
            );
            // commit writes synchronously, so the token is already gone when MainActivity starts.
            sharedPreferences?.edit()?.clear()?.commit();

            val intent = Intent(this, MainActivity::class.java)
            val bundle = Bundle()
            bundle.putString("desc", "desc")
            intent.putExtras(bundle)
            startActivity(intent)

            // Sticky posting lets subscribers that register after this call still receive "close".
            EventBus.getDefault().postSticky("close")
            finish()
        }
    }

    override fun putAccountPasswordError(error: String, errorCode: Int) {
        LoginTool.loginTimeOut(this, error, errorCode)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_account_password
    }

    override fun onNetReConnected(isReconnect: Boolean) {
    }

    override fun onNetError(netType: Int, erMsg: String, errCode: Int, response: String) {
    }

    override fun onNetUnConnected() {
    }
}

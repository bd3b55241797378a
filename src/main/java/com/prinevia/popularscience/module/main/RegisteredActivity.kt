/*
 * Registers a new account from the account, password and name fields. On success it closes, so the
 * user goes back to the previous screen to log in. The request's Disposable is kept so onDestroy
 * can cancel it.
 */
package com.prinevia.popularscience.module.main

import android.os.Bundle
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import com.garvabex.parents.common.util.ToastUtil
import com.garvabex.parents.net.RetrofitManager
import com.garvabex.parents.net.exception.ExceptionCheckUtil
import com.garvabex.parents.pattern.RxTransform
import com.garvabex.parents.rx.DataTransformUtil
import com.prinevia.popularscience.R
import com.prinevia.popularscience.utils.onClick
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_registered.*

// 注册账号：成功后回登录页用新账号登录
class RegisteredActivity : AppCompatActivity() {
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registered)
        reg_back.setOnClickListener { finish() }
        onClick(reg_submit) {
            val account = reg_account.text.toString()
            val password = reg_password.text.toString()
            // Only account and password are required; an empty name is still sent.
            if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
                ToastUtil.showToast("请输入账号或密码")
                return@onClick
            }
            register(account, password, reg_name.text.toString())
        }
    }

    private fun register(account: String, password: String, name: String) {
        disposable = DataTransformUtil.transformData(RetrofitManager.getService1().register(account, password, name))
            .compose(RxTransform.executor2main())
            .subscribe({
                ToastUtil.showToast("注册成功，请登录")
                finish()
            }, {
                // An error shows the message from ExceptionCheckUtil and keeps the screen open for
                // another try.
                ToastUtil.showToast(ExceptionCheckUtil.exceptionCheck(it).first)
            })
    }

    override fun onDestroy() {
        // Disposing here stops a late reply from showing a toast or calling finish on a destroyed
        // activity.
        disposable?.dispose()
        super.onDestroy()
    }
}

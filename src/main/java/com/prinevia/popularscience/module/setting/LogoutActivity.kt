/*
 * Confirmation screen for account cancellation: confirming opens ThereasonActivity, where the
 * reason is given, and closes this screen, while the back button just closes it.
 */
package com.prinevia.popularscience.module.setting

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.prinevia.popularscience.R
import com.prinevia.popularscience.utils.onClick

import kotlinx.android.synthetic.main.activity_logout.*

class LogoutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logout)
        initOnClick()
    }
    //点击事件
    private fun initOnClick() {
        //点击确定进入注销原因页面
        logout_yes.onClick {
            val intent: Intent = Intent(this, ThereasonActivity::class.java)
            startActivity(intent)
            // Finishing right after startActivity drops this screen from the back stack, so going
            // back from the reason page skips it.
            finish()
        }
        //退出当前页面
        logout_back.onClick {
            finish()
        }
    }
}

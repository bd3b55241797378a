/*
 * Stores login state in SharedPreferences: the token and a status in the "token" file, the account
 * and name in "number", and a password digest in "userpass". The user counts as logged in whenever
 * the token is non-empty, so clearing the token logs out. LoginTool handles an expired-login error
 * by clearing the token and restarting MainActivity.
 */
package com.prinevia.popularscience.pages.login.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.garvabex.parents.common.util.ToastUtil
import com.garvabex.parents.net.exception.ApiException
import com.prinevia.popularscience.module.main.MainActivity
import java.security.MessageDigest

// 登录信息的本地存储，文件名/键名与其他页面直接读取的一致
private fun sp(ctx: Context, name: String) = ctx.getSharedPreferences(name, Context.MODE_PRIVATE)

fun isUserLogin(ctx: Context): Boolean = getLoginToken(ctx).isNotEmpty()

// "start": 登录后还未完成学生信息检查；"end": 已进入首页
fun getLoginStatus(ctx: Context): String = sp(ctx, "token").getString("status", "") ?: ""

fun setLoginStatus(ctx: Context, status: String) {
    // commit writes synchronously, so a read right after this call sees the new value.
    sp(ctx, "token").edit().putString("status", status).commit()
}

fun getLoginToken(ctx: Context): String = sp(ctx, "token").getString("token", "") ?: ""

fun setLoginToken(ctx: Context, token: String?) {
    // A null token is stored as empty, which makes isUserLogin false.
    sp(ctx, "token").edit().putString("token", token ?: "").commit()
}

fun getLoginUserName(ctx: Context): String = sp(ctx, "number").getString("name", "") ?: ""

fun saveLoginUserNameAndPassword(ctx: Context, account: String, name: String, password: String) {
    sp(ctx, "number").edit().putString("number", account).putString("name", name).commit()
    // 密码不存明文: 去掉旧版存下的密码, 本地比对只用摘要
    sp(ctx, "password").edit().remove("password").commit()
    sp(ctx, "userpass").edit().putString("userpass", passwordDigest(password)).commit()
}

fun passwordDigest(password: String): String =
    MessageDigest.getInstance("SHA-256").digest(password.toByteArray()).joinToString("") { "%02x".format(it) }

object LoginTool {
    /**
     * 登录过期(119004)：提示、清 token、回登录页，返回 true（token 已清空时只返回 true）；
     * 其他错误：按 showToast 提示，返回 false
     */
    fun loginTimeOut(activity: Activity, msg: String, code: Int, showToast: Boolean = true): Boolean {
        if (code == ApiException.LOGIN_EXPIRED) {
            // Once the first expired error clears the token, a second one shows no toast and does
            // not restart MainActivity again.
            if (getLoginToken(activity).isEmpty()) return true
            ToastUtil.showToast(msg)
            setLoginToken(activity, "")
            activity.startActivity(Intent(activity, MainActivity::class.java))
            activity.finish()
            return true
        }
        if (showToast) ToastUtil.showToast(msg)
        return false
    }
}

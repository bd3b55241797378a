/*
 * Lazily created singleton. saveLoginInfo writes the login token and the user's id through
 * UserManager, whose properties persist to SharedPreferences.
 */
package com.garvabex.parents.base.user

class LoginManager private constructor() {

    /**
     * 登录成功后保存token和用户id
     */
    fun saveLoginInfo(token: String, refreshToken: String, userInfo: UserInfoBean) {
        val user = UserManager.getInstance()
        user.token = token
        user.userId = userInfo.id
    }

    companion object {
        private val holder by lazy { LoginManager() }

        fun getInstance(): LoginManager = holder
    }
}

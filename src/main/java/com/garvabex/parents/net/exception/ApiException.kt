/*
 * Business error that carries the server's code. dealFailException passes only LOGIN_EXPIRED
 * (119004) on to the app's IAppActions, with an empty message when none is set.
 */
package com.garvabex.parents.net.exception

import com.garvabex.parents.base.AppParamsImpl

/**
 * 服务器返回的业务错误
 */
class ApiException(val errCode: Int, message: String) : RuntimeException(message) {

    /**
     * 基础库处理不了的错误交给app, 例如登录过期要回到登录页
     */
    fun dealFailException() {
        if (errCode == LOGIN_EXPIRED) {
            AppParamsImpl.get().a.onLoginExpired(message ?: "")
        }
    }

    companion object {
        const val LOGIN_EXPIRED = 119004
    }
}

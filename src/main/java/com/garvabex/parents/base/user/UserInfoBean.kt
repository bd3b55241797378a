package com.garvabex.parents.base.user

/**
 * 登录接口返回的用户信息
 */
data class UserInfoBean(var token: String? = null, var name: String = "", var id: Int = 0)

package com.garvabex.parents.base.impl

/**
 * 基础库自己做不了、交给app处理的动作
 */
interface IAppActions {
    /** 服务器返回登录过期 */
    fun onLoginExpired(msg: String)
}

package com.prinevia.popularscience

import com.garvabex.parents.base.impl.IAppActions
import com.prinevia.popularscience.pages.login.util.isUserLogin
import org.greenrobot.eventbus.EventBus

/**
 * 基础库回调给 app 的动作
 */
class CustomAppActions : IAppActions {
    // 登录过期: mytask_fragment 收到 "login" 后转到登录页; token 已清空时不再发, 免得旧 token 的请求循环
    override fun onLoginExpired(msg: String) {
        if (isUserLogin(CustomApplication.context)) EventBus.getDefault().post("login")
    }
}

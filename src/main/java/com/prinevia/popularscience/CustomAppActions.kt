package com.prinevia.popularscience

import com.garvabex.parents.base.impl.IAppActions
import org.greenrobot.eventbus.EventBus

/**
 * 基础库回调给 app 的动作
 */
class CustomAppActions : IAppActions {
    // 登录过期: mytask_fragment 收到 "login" 后转到登录页
    override fun onLoginExpired(msg: String) {
        EventBus.getDefault().post("login")
    }
}

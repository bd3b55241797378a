/*
 * Lazily created, process-wide holder for the app's IAppParams and IAppActions. initAppParams must
 * run before p or a is read, because reading an unset lateinit throws.
 */
package com.garvabex.parents.base

import com.garvabex.parents.base.impl.IAppActions
import com.garvabex.parents.base.impl.IAppParams

/**
 * 保存app注册进来的参数和动作, Application.onCreate里初始化
 */
class AppParamsImpl private constructor() {
    lateinit var p: IAppParams
    lateinit var a: IAppActions

    fun initAppParams(params: IAppParams, actions: IAppActions) {
        p = params
        a = actions
    }

    companion object {
        private val instance by lazy { AppParamsImpl() }

        @JvmStatic
        fun get(): AppParamsImpl = instance
    }
}

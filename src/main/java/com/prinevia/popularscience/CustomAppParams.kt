/*
 * Supplies CustomApplication's context to the base library and always reports debug as off.
 */
package com.prinevia.popularscience

import android.content.Context
import com.garvabex.parents.base.impl.IAppParams

/**
 * 基础库取 Context 和调试开关的地方
 */
class CustomAppParams : IAppParams {
    override fun context(): Context = CustomApplication.context

    override fun isDebug(): Boolean = false
}

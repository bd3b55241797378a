/*
 * Values the app hands to the base library: a Context and a debug flag.
 */
package com.garvabex.parents.base.impl

import android.content.Context

/**
 * app提供给基础库的参数
 */
interface IAppParams {
    fun context(): Context
    fun isDebug(): Boolean
}

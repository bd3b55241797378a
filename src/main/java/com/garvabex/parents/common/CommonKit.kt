/*
 * Holds the Application passed to with(). Reading application before that call throws, because it
 * is lateinit.
 */
package com.garvabex.parents.common

import android.app.Application

/**
 * 保存Application, 给ToastUtil等工具使用
 */
object CommonKit {
    lateinit var application: Application
        private set

    @JvmStatic
    fun with(application: Application) {
        this.application = application
    }
}

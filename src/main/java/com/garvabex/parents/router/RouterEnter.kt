/*
 * Maps registered path strings to Activity classes in a shared static table. build chooses a path,
 * and push starts that Activity with the given map copied into Intent extras.
 */
package com.garvabex.parents.router

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.garvabex.parents.base.LogUtils
import java.io.Serializable

/**
 * 简单路由: 路径对应Activity, push时把参数放进extras
 */
class RouterEnter(private val context: Context?) {
    private var path = ""

    fun build(path: String): RouterEnter {
        this.path = path
        return this
    }

    fun push(params: Map<String, Any?>) {
        // A null context or an unregistered path makes push return without starting anything; an
        // unregistered path is also logged.
        val ctx = context ?: return
        val target = routes[path]
        if (target == null) {
            LogUtils.e("RouterEnter", "未注册的路由: $path")
            return
        }
        val intent = Intent(ctx, target)
        // Int、String、Boolean也是Serializable, 要先判断
        for ((key, value) in params) {
            // Null values and values of other types are left out of the Intent.
            when (value) {
                is Int -> intent.putExtra(key, value)
                is String -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
                is Serializable -> intent.putExtra(key, value)
            }
        }
        // startActivity from a context that is not an Activity throws unless
        // FLAG_ACTIVITY_NEW_TASK is set.
        if (ctx !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(intent)
    }

    companion object {
        /**
         * Registering the same path again replaces the earlier target.
         */
        private val routes = HashMap<String, Class<out Activity>>()

        @JvmStatic
        fun register(path: String, target: Class<out Activity>) {
            routes[path] = target
        }
    }
}

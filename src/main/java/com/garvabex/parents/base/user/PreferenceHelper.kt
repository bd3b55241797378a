/*
 * Property delegate that stores one value per key in the SharedPreferences file parents_config.
 * Reads pick the type branch from the default value and writes pick it from the assigned value. So
 * a delegate with default 0 reads and writes ints, and any type other than Boolean, String or Int
 * throws IllegalArgumentException.
 */
package com.garvabex.parents.base.user

import android.content.Context
import android.content.SharedPreferences
import com.garvabex.parents.base.AppParamsImpl
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * SharedPreferences属性委托, 支持Boolean、String、Int
 */
class PreferenceHelper<T>(private val name: String, private val default: T) : ReadWriteProperty<Any?, T> {

    // 每次读写时再取Context, 委托可以在Application初始化之前创建
    private val prefs: SharedPreferences
        get() = AppParamsImpl.get().p.context().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        // Throws if called before AppParamsImpl.initAppParams, because p is still unset.
        val sp = prefs
        return when (default) {
            is Boolean -> sp.getBoolean(name, default)
            is String -> sp.getString(name, default)
            is Int -> sp.getInt(name, default)
            else -> throw IllegalArgumentException("不支持的类型")
        } as T
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val editor = prefs.edit()
        when (value) {
            is Boolean -> editor.putBoolean(name, value)
            is String -> editor.putString(name, value)
            is Int -> editor.putInt(name, value)
            else -> throw IllegalArgumentException("不支持的类型")
        }
        // apply() writes to disk in the background and returns at once; reads through the same
        // preferences see the new value right away.
        editor.apply()
    }

    companion object {
        const val FILE_NAME = "parents_config"
    }
}

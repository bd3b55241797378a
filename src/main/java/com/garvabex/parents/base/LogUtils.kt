/*
 * Thin wrapper over Log.e that uses the fixed tag parents when no tag is given.
 */
package com.garvabex.parents.base

import android.util.Log

object LogUtils {
    private const val TAG = "parents"

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    fun e(msg: String) {
        e(TAG, msg)
    }
}

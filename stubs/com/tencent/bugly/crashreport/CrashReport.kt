// Stand-in for Bugly's crash reporting (com.tencent.bugly.crashreport.CrashReport), a remote crash
// service that cannot be reached here: it only keeps the settings it is given and logs them.
package com.tencent.bugly.crashreport

import android.content.Context
import android.util.Log

object CrashReport {
    var appId: String? = null
    var isDebug = false

    @JvmStatic
    fun initCrashReport(context: Context, appId: String, isDebug: Boolean) {
        this.appId = appId
        this.isDebug = isDebug
        Log.i("CrashReport", "init $appId for ${context.packageName}, debug=$isDebug")
    }
}

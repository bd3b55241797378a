/*
 * Shows a short toast using the Application from CommonKit, which must already be set.
 */
package com.garvabex.parents.common.util

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.garvabex.parents.common.CommonKit

object ToastUtil {

    @JvmStatic
    fun showToast(msg: String) {
        // 子线程里调用时切回主线程
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The re-posted call runs on the main thread, passes the looper check and shows the
            // toast.
            Handler(Looper.getMainLooper()).post { showToast(msg) }
            return
        }
        Toast.makeText(CommonKit.application, msg, Toast.LENGTH_SHORT).show()
    }
}

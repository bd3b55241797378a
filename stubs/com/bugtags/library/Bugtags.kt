// Stand-in for Bugtags' com.bugtags.library.Bugtags, a remote bug-reporting service that cannot be
// reached here: it only keeps the current page and logs touches locally.
package com.bugtags.library

import android.app.Activity
import android.util.Log
import android.view.MotionEvent

object Bugtags {
    private const val TAG = "Bugtags"
    private var current: String? = null

    @JvmStatic
    fun onResume(activity: Activity) {
        current = activity.javaClass.simpleName
    }

    @JvmStatic
    fun onPause(activity: Activity) {
        if (current == activity.javaClass.simpleName) current = null
    }

    @JvmStatic
    fun onDispatchTouchEvent(activity: Activity, event: MotionEvent) {
        if (event.action == MotionEvent.ACTION_DOWN) {
            Log.d(TAG, "touch on $current at ${event.x},${event.y}")
        }
    }
}

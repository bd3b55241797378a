package com.prinevia.popularscience

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.prinevia.stubserver.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The start (not a test): Robolectric plays Android. It creates the manifest's CustomApplication, starts
 * the launcher activity against the stand-in server, runs the main looper past the launch screen's 2 s,
 * starts what the app asked to start, and prints what the screen shows. It clicks nothing.
 */
@RunWith(RobolectricTestRunner::class)
class StartMain {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var top: Activity? = null
        var hops = 0
        while (intent != null && hops++ < 5) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            top = Robolectric.buildActivity(cls, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
            intent = shadowOf(top).nextStartedActivity ?: shadowOf(app).nextStartedActivity
        }
        println("== activity on top: ${top!!.javaClass.name}")
        println(texts(top.window.decorView).joinToString("\n"))
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach {
            println("== dialog:")
            println(texts(it.window!!.decorView).joinToString("\n"))
        }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf("  " + view.text)
        else -> emptyList()
    }

    companion object {
        init {
            val server = System.getProperty("popularscience.baseUrl") ?: StubServer.start().baseUrl
            System.setProperty("popularscience.baseUrl", server)
        }
    }
}

/*
 * Plays Android's part for KANGOU under Robolectric (a stand-in for the phone's OS): runs the
 * services the app started, as Android would, and shows what is on the screen (a PNG and its
 * texts). The start (KangouStart) and the tests use it.
 */
package com.jallerix.kangou

import android.app.Activity
import android.app.Application
import android.app.Service
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object Host {
    private var app: Application? = null
    private val live = HashMap<String, ServiceController<out Service>>()
    private var startId = 0

    /**
     * Plays the OS until nothing is left to do: answers the VPN consent dialog (yes), hands an
     * activity start to the running single-top activity (onNewIntent), starts (or hands the intent
     * to) every service the app asked for, and ends those that stopped themselves.
     */
    fun idle() {
        val a = ApplicationProvider.getApplicationContext<Application>()
        if (a !== app) { app = a; live.clear() }
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            for (act in ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
                val asked = shadowOf(act).peekNextStartedActivityForResult() ?: continue
                if (asked.intent.component == null && asked.intent.action == null) {
                    shadowOf(act).nextStartedActivityForResult
                    shadowOf(act).receiveResult(asked.intent, Activity.RESULT_OK, null)
                }
            }
            val opened = shadowOf(a).nextStartedActivity
            val top = opened?.let { o -> ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)
                .firstOrNull { it.javaClass.name == o.component?.className } }
            if (top != null) {
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(top, opened)
                continue
            }
            reap()
            val i = shadowOf(a).nextStartedService ?: break
            val name = i.component!!.className
            @Suppress("UNCHECKED_CAST")
            val c = live.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<out Service>, i).create() }
            c.withIntent(i).startCommand(0, ++startId)
        }
        shadowOf(Looper.getMainLooper()).idle()
        reap()
    }

    private fun reap() {
        live.entries.removeIf { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
    }

    fun service(name: String): Service? = live[name]?.get()

    /** Every text on the screen, dialogs included, in drawing order. */
    fun texts(rule: SemanticsNodeInteractionsProvider): List<String> {
        val out = ArrayList<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out.add(it.text) }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) out.add(it.text) }
            n.children.forEach { walk(it) }
        }
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { walk(it) }
        return out
    }

    /** Draws the activity's window into a PNG (needs @GraphicsMode(NATIVE)). */
    fun screenshot(rule: AndroidComposeTestRule<*, *>, file: File) {
        val view = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bmp)) }
        file.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

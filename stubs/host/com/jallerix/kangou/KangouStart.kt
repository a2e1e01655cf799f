/*
 * The start: launches KANGOU's MainActivity under Robolectric as Android would, runs any service it
 * started, then saves the screen to target/kangou-start.png and prints the texts on it.
 * Run: mvn -q test -Dtest=KangouStart -Dtest.redirect=false -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.jallerix.kangou

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KangouStart {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        Host.idle()
        rule.waitForIdle()
        val png = File("target/kangou-start.png").absoluteFile
        Host.screenshot(rule, png)
        println(Host.texts(rule).joinToString("\n"))
        println("(screen: $png)")
    }
}

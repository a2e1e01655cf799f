/*
 * Checks that launching MainActivity after registration starts the engine on its own only while
 * auto-start is on. Registration goes straight through Mesh against a fresh management stub. With
 * auto-start off, the launch is pumped idle and must request no service start and leave Mesh Idle.
 * A second launch with auto-start on must then reach Connected with peers.
 */
package com.jallerix.kangou

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kangou.stubs.MgmtServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AutoStartTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private lateinit var server: MgmtServer
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Fixture.reset runs both before and after each test because Mesh, ConnectManager and the
     * engine are singletons that outlive a Robolectric test.
     */
    @Before fun up() { Fixture.reset(); server = Fixture.server() }
    @After fun down() { Fixture.reset(); server.stop() }

    @Test
    fun aNewStartConnectsByItselfOnlyWhileAutoStartIsOn() {
        assertTrue(Mesh.registerBlocking(app, server.url(), Fixture.KEY))
        Mesh.setAutoStart(app, false)
        ActivityScenario.launch(MainActivity::class.java).use {
            Host.idle()
            rule.waitForIdle()
            Host.idle()
            // A null here means the launch asked for no service start at all.
            assertNull(shadowOf(app).peekNextStartedService())
            assertEquals(MeshState.Idle, Mesh.state.value)
        }
        Mesh.setAutoStart(app, true)
        ActivityScenario.launch(MainActivity::class.java).use {
            Fixture.connected(rule)
        }
    }
}

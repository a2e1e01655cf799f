/*
 * Drives MainActivity end to end with Compose UI tests against a local MgmtServer: registering
 * with a setup key, connecting, disconnecting, the status notification, copying a peer's address
 * and leaving an account. Each test runs between two Fixture.reset() calls with a fresh server,
 * and most begin with registerAndConnect(), which registers through the UI and waits for the
 * connection. The assertions check on-screen text, Mesh's state flows, the config file, Vault,
 * preferences and the VPN setup that ShadowVpnBuilder recorded.
 */
package com.jallerix.kangou

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import kangou.stubs.MgmtServer
import kangou.stubs.ShadowVpnBuilder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MeshJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var server: MgmtServer
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * The notification permission is granted before each test so that notification checks do not
     * depend on a permission prompt.
     */
    @Before fun up() { Fixture.reset(); server = Fixture.server(); shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) }
    @After fun down() { Fixture.reset(); server.stop() }

    private fun registerAndConnect() {
        // name is the account's display name, which the home screen is later expected to show.
        Fixture.register(rule, server.url(), name = "本社")
        Fixture.connected(rule)
    }

    @Test
    fun registeringConnectsAndHomeShowsMyAddressAndPeers() {
        registerAndConnect()
        rule.onNodeWithText("接続中").assertExists()
        rule.onNodeWithText("100.90.1.100").assertExists()
        rule.onNodeWithText("build-01").assertExists()
        rule.onNodeWithText("本社").assertExists()
        // The phone's VPN got the mesh's address and routes, this machine's loopback range included.
        assertEquals(listOf("100.90.1.100/16"), ShadowVpnBuilder.lastAddresses)
        assertTrue(ShadowVpnBuilder.lastRoutes.containsAll(listOf("100.90.0.0/16", "127.0.0.0/8")))
    }

    @Test
    fun anUnknownSetupKeyShowsTheRegisterErrorAndSavesNoAccount() {
        Fixture.register(rule, server.url(), key = "WRONG")
        // Waits until the error has surfaced and no engine client is left, so the following checks
        // see a settled state.
        Fixture.waitFor(rule) { Mesh.registerError.value.isNotEmpty() && KangouVpnService.getClient() == null }
        rule.onNodeWithText("登録できませんでした。鍵と接続先をお確かめください。").assertExists()
        rule.onNodeWithText("会社のつなぎに入る").assertExists()
        assertTrue(Mesh.accounts.value.isEmpty())
        // A failed registration leaves neither an account nor a config file behind.
        assertFalse(Mesh.configFile(app).exists())
    }

    @Test
    fun disconnectAndConnectAgainWithoutANewRegistration() {
        registerAndConnect()
        // The config text is kept to show that reconnecting reuses the existing registration
        // instead of writing a new one.
        val cfg = Mesh.configFile(app).readText()
        rule.onNodeWithText("切る").performClick()
        // A disconnect is finished only once Mesh is Idle and Host no longer lists the VPN service
        // as running.
        Fixture.waitFor(rule) { Mesh.state.value == MeshState.Idle && Host.service(KangouVpnService::class.java.name) == null }
        rule.onNodeWithText("未接続").assertExists()
        rule.onNodeWithText("つなぐ").performClick()
        Fixture.connected(rule)
        assertEquals(1, Mesh.accounts.value.size)
        assertEquals(cfg, Mesh.configFile(app).readText())
    }

    @Test
    fun theStatusNotificationShowsStateAndAddressAndItsActionDisconnects() {
        registerAndConnect()
        rule.waitForIdle()
        val nm = app.getSystemService(NotificationManager::class.java)
        // The status notification is looked up by id 1, and "android.text" is the key of
        // Notification.EXTRA_TEXT.
        val n = shadowOf(nm).getNotification(1)
        val text = n.extras.getCharSequence("android.text").toString()
        assertTrue(text, text.contains("接続中") && text.contains("100.90.1.100"))
        // Firing the notification's first action must disconnect just as the button does, and must
        // remove the notification.
        n.actions[0].actionIntent.send()
        Fixture.waitFor(rule) { Mesh.state.value == MeshState.Idle && Host.service(KangouVpnService::class.java.name) == null }
        assertNull(shadowOf(nm).getNotification(1))
    }

    @Test
    fun tappingAPeersAddressCopiesIt() {
        registerAndConnect()
        rule.onNodeWithText("127.0.0.1").performScrollTo().performClick()
        val cm = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("127.0.0.1", cm.primaryClip!!.getItemAt(0).text.toString())
        rule.onNodeWithText("コピーしました").assertExists()
    }

    @Test
    fun leavingTheCompanyForgetsItAndClearsTheSecrets() {
        registerAndConnect()
        // Seeds a vault entry and a keys preference so the leave flow can be shown to wipe both.
        Vault.put(app, "key:x", "secret")
        app.getSharedPreferences("kangou-keys", Context.MODE_PRIVATE).edit().putString("t", "[]").commit()
        val cfg = Mesh.configFile(app)
        rule.onNodeWithText("この会社から離れる").performScrollTo().performClick()
        // The second tap confirms the leave dialog.
        rule.onNodeWithText("消す").performClick()
        Fixture.waitFor(rule) { Mesh.state.value == MeshState.Idle }
        rule.onNodeWithText("会社のつなぎに入る").assertExists()
        assertTrue(Mesh.accounts.value.isEmpty())
        assertFalse(cfg.exists())
        assertNull(Vault.get(app, "key:x"))
        assertTrue(app.getSharedPreferences("kangou-keys", Context.MODE_PRIVATE).all.isEmpty())
    }
}

/*
 * UI tests for reaching a server through a company gate. up() starts the stub with its gateway
 * kept, registers, connects, and files a device request for the local SSH port. It then approves
 * that request as the administrator and waits for Home to list the gate. Tests go through the gate
 * row to the terminal and to files, and check that after revocation the grant disappears and the
 * connection fails.
 */
package com.jallerix.kangou

import android.app.Application
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import kangou.stubs.MgmtServer
import org.apache.sshd.server.SshServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GatesJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var server: MgmtServer
    private lateinit var ssh: SshServer
    private lateinit var id: String
    private val home = Files.createTempDirectory("home").toFile()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Before fun up() {
        File(home, "a.txt").writeText("hello")
        // gates = true keeps the gateway's address in the stub settings; the other job tests strip
        // it.
        Fixture.reset(); server = Fixture.server(gates = true); ssh = Fixture.sshServer(home)
        Fixture.register(rule, server.url())
        Fixture.connected(rule)
        // Asks for the local SSH port through gateway gw1; the returned id is what the admin
        // approve and revoke calls name.
        id = DeviceApi.request(app, DRequestParams("", "gw1", "127.0.0.1", "ssh", "", listOf(ssh.port.toString()), 30, "保守"))
        Fixture.admin(server, "approve?id=$id")
        refresh { ConnectManager.gates.value.isNotEmpty() }
    }
    @After fun down() { Fixture.reset(); server.stop(); ssh.stop(true) }

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * performScrollTo throws when the node has no scrollable ancestor, so its failure is ignored
     * and the tap still happens.
     */
    private fun click(text: String) = rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    /** Home measures the gates again when it shows; the gate's own key is accepted when asked. */
    private fun refresh(until: () -> Boolean) {
        // Leaving for Requests and coming back makes Home show again, which is when it measures
        // the gates.
        ConnectManager.go(Page.Requests); rule.waitForIdle(); ConnectManager.go(Page.Home)
        // Each poll also accepts any pending host key prompt, then checks the caller's condition.
        Fixture.waitFor(rule) { ConnectManager.hostKeyPrompt.value?.answer?.complete(true); until() }
    }

    /** The gate row's button (or, with null, the Setup form already open), then the login. */
    private fun through(label: String?) {
        // When the label occurs more than once, the last match is the one tapped.
        if (label != null) rule.onAllNodesWithText(label).let { it[it.fetchSemanticsNodes().size - 1] }.performScrollTo().performClick()
        Fixture.type(rule, "利用者名", "kan")
        Fixture.type(rule, "パスワード", "pw")
        click("つなぐ")
        // The wait ends on either host key prompt, or once Setup has been left and no connecting
        // message shows; only the first-seen prompt is accepted below.
        Fixture.waitFor(rule) { shown("はじめての接続先です") || shown("接続先の鍵が変わっています") || ConnectManager.page.value != Page.Setup && !shown("つないでいます…") }
        if (shown("はじめての接続先です")) click("信じてつなぐ")
    }

    @Test
    fun homeListsTheGrantUnderItsGateAndTheTerminalGoesThroughIt() {
        // The row text holds the granted port, the gate's entrance address and the grant's expiry
        // as read from ConnectManager.
        Fixture.waitFor(rule) { shown("口 ${ssh.port}　入口 127.0.0.4　" + ConnectManager.gates.value[0].expires) }
        through("端末")
        Fixture.waitFor(rule) { shown("この接続は記録されます") }
        rule.onNodeWithText("kan@127.0.0.1").assertExists()
    }

    @Test
    fun theFilesGoThroughTheGate() {
        through("ファイル")
        Fixture.waitFor(rule) { shown("a.txt") }
        rule.onNodeWithText("記録中").assertExists()
    }

    @Test
    fun aRevokedGrantIsGoneAndTheGateRefusesTheConnection() {
        rule.onAllNodesWithText("ファイル").let { it[it.fetchSemanticsNodes().size - 1] }.performScrollTo().performClick()
        // Keeps the Setup draft made from the gate row, so the same target can be reopened once
        // the grant is gone.
        val setup = ConnectManager.draft!!
        Fixture.admin(server, "revoke?id=$id")
        refresh { ConnectManager.gates.value.isEmpty() }
        ConnectManager.openSetup(setup)
        through(null)
        Fixture.waitFor(rule) { ConnectManager.page.value == Page.Files && !shown("つないでいます…") }
        // The refusal must appear as a text containing refused, closed or fail,
        // case-insensitively, with no listing shown.
        Fixture.waitFor(rule) { !shown("a.txt") && Host.texts(rule).any { it.contains("refused", true) || it.contains("closed", true) || it.contains("fail", true) } }
    }
}

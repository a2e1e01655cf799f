/*
 * Runs the SSH terminal through the UI against a local Apache MINA SshServer from
 * Fixture.sshServer. It covers the first-connection host key prompt, typed commands, the extra
 * keys bar, ending a session, a changed host key and a failed login. page() takes the TermSession
 * from the WebView's JavaScript interface named "KG" and swaps in a web view that records every
 * script it is handed, so terminal output can be checked as text. Each test registers and connects
 * first, and both servers are stopped afterwards.
 */
package com.jallerix.kangou

import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kangou.stubs.MgmtServer
import org.apache.sshd.server.SshServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TerminalJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var server: MgmtServer
    private lateinit var ssh: SshServer

    @Before fun up() {
        Fixture.reset(); server = Fixture.server(); ssh = Fixture.sshServer()
        Fixture.register(rule, server.url())
        Fixture.connected(rule)
    }
    @After fun down() { Fixture.reset(); server.stop(); ssh.stop(true) }

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Fills the connection form through Fixture.setup and presses connect. By default it targets
     * the running SSH server with password "pw".
     */
    private fun openTerminal(password: String = "pw", port: Int = ssh.port) {
        Fixture.setup(rule, null, port, password)
        rule.onNodeWithText("つなぐ").performScrollTo().performClick()
    }

    /** The terminal page's side: its WebView records what the session hands it, and it reports its size. */
    private fun page(): Pair<TermSession, StringBuffer> {
        // Searches the view tree depth-first for the first WebView.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val web = find(rule.activity.window.decorView)!!
        val session = shadowOf(web).getJavascriptInterface("KG") as TermSession
        val seen = StringBuffer()
        // With session.web replaced, scripts from the session are captured instead of run, and
        // each call's first argument is appended to seen.
        session.web = object : WebView(rule.activity) {
            override fun evaluateJavascript(script: String, cb: ValueCallback<String>?) {
                // For a script f("ab\r\n"), the text between the first "(" and a trailing ")" is
                // wrapped as ["ab\r\n"] and decoded as JSON, which appends ab followed by CR and
                // LF.
                seen.append(org.json.JSONArray("[" + script.substringAfter("(").removeSuffix(")") + "]").getString(0))
            }
        }
        // Reports an 80 by 24 terminal size, as the page itself would.
        session.resize(80, 24)
        return session to seen
    }

    @Test
    fun aPeersTerminalAsksAboutTheNewKeyThenRunsWhatIsTyped() {
        rule.onNodeWithText("build-01").performScrollTo()
        rule.onAllNodesWithText("端末")[0].performScrollTo().performClick()
        rule.onNodeWithText("127.0.0.1").assertExists()
        Fixture.type(rule, "口", ssh.port.toString())
        Fixture.type(rule, "利用者名", "kan")
        Fixture.type(rule, "パスワード", "pw")
        rule.onNodeWithText("つなぐ").performScrollTo().performClick()
        Fixture.waitFor(rule) { shown("はじめての接続先です") }
        rule.onNodeWithText("信じてつなぐ").performClick()
        Fixture.waitFor(rule) { shown("つながりました") }
        rule.onNodeWithText("kan@127.0.0.1").assertExists()
        val (session, seen) = page()
        // The remote shell expands $((40+2)), so seeing KG-42 proves the command ran rather than
        // being echoed back as typed.
        session.input("echo KG-\$((40+2))\r")
        Fixture.waitFor(rule) { seen.contains("KG-42") }
        session.input("cat -v\r")
        // Under cat -v the extra keys show up as text: Esc gives ^[, Tab a tab, Up ^[[A, and Ctrl
        // followed by d gives ^D.
        listOf("Esc", "Tab", "↑", "Ctrl").forEach { rule.onNodeWithText(it).performClick() }
        session.input("d")
        session.input("\r")
        Fixture.waitFor(rule) { seen.contains("^[\t^[[A^D") }
        rule.onNodeWithText("終える").performClick()
        Fixture.waitFor(rule) { ConnectManager.page.value == Page.Home }
        assertTrue(session.ended)
        // The finished session is saved at the top of the recents list with kind Ssh, host, port
        // and user.
        assertEquals(Recent(Kind.Ssh, "127.0.0.1", ssh.port, "kan", ""), ConnectManager.recents.value.first())
    }

    @Test
    fun aKnownKeyIsNotAskedAgainAndAChangedOneIsThenRefused() {
        openTerminal()
        Fixture.waitFor(rule) { shown("はじめての接続先です") }
        val first = ConnectManager.hostKeyPrompt.value!!.fingerprint
        rule.onNodeWithText("信じてつなぐ").performClick()
        Fixture.waitFor(rule) { shown("つながりました") }
        // Going back leaves the session, and reconnecting to the same host key then skips the
        // prompt.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        Fixture.waitFor(rule) { ConnectManager.page.value == Page.Home }
        openTerminal()
        Fixture.waitFor(rule) { shown("つながりました") }
        val port = ssh.port
        // A server restarted on the same port must be reported as having a changed key, along with
        // the earlier fingerprint.
        ssh.stop(true)
        ssh = Fixture.sshServer(port = port)
        rule.onNodeWithText("終える").performClick()
        openTerminal(port = port)
        Fixture.waitFor(rule) { shown("接続先の鍵が変わっています") }
        rule.onNodeWithText("前の鍵：$first").assertExists()
        rule.onNodeWithText("やめる").performClick()
        // Declining ends the attempt with the status "cancelled" and no connection.
        Fixture.waitFor(rule) { shown("cancelled") }
        assertTrue(!shown("つながりました"))
    }

    @Test
    fun aWrongPasswordEndsInTheStatusAndAnEmptyHostCannotConnect() {
        openTerminal(password = "nope")
        Fixture.waitFor(rule) { shown("はじめての接続先です") }
        rule.onNodeWithText("信じてつなぐ").performClick()
        // The SSH library's error for a rejected password is shown as the status.
        Fixture.waitFor(rule) { rule.onAllNodesWithText("No more authentication methods available", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("終える").performClick()
        rule.onNodeWithText("つなぎ先を入れてつなぐ").performClick()
        // With an empty host the connect button stays disabled.
        rule.onNodeWithText("つなぐ").performScrollTo().assertIsNotEnabled()
    }
}

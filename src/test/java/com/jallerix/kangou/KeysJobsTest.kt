/*
 * UI tests for the app's SSH keys. They make keys with and without a passphrase, add a key to the
 * server's authorized_keys from the Files screen, log in with it, remove it, and fail with a wrong
 * passphrase. The SSH server from up() accepts password pw or any key listed in
 * home/.ssh/authorized_keys, so writing or clearing that file decides whether key login works.
 * files() opens SFTP by password or by a named key, and returns once a listing or an error shows.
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeysJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var server: MgmtServer
    private lateinit var ssh: SshServer
    private val home = Files.createTempDirectory("home").toFile()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each read sees the file as it is at that moment.
     */
    private val authorized get() = File(home, ".ssh/authorized_keys")

    @Before fun up() {
        File(home, "a.txt").writeText("hello")
        Fixture.reset(); server = Fixture.server(); ssh = Fixture.sshServer(home)
        Fixture.register(rule, server.url())
        Fixture.connected(rule)
    }
    @After fun down() { Fixture.reset(); server.stop(); ssh.stop(true) }

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun click(text: String) = rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    /** Files over SFTP with the password, or with the app's key k (and passphrase, if given). */
    private fun files(key: String = "", passphrase: String? = null) {
        // pw is typed only for a password login; null leaves the password field untouched when a
        // key is chosen.
        Fixture.setup(rule, "ファイル（SFTP）", ssh.port, if (key.isEmpty()) "pw" else null)
        if (key.isNotEmpty()) click("鍵 $key")
        if (passphrase != null) Fixture.type(rule, "鍵の合言葉（あれば）", passphrase)
        click("つなぐ")
        // Every poll accepts a host key prompt, and the wait stops on success or failure, so
        // callers assert the outcome afterwards.
        Fixture.waitFor(rule) { ConnectManager.hostKeyPrompt.value?.answer?.complete(true); shown("a.txt") || failed() }
    }

    /** The Files screen's status line holds an error. */
    private fun failed() = ConnectManager.page.value == Page.Files && !shown("つないでいます…") && !shown("a.txt") &&
        Host.texts(rule).let { t -> t.indexOf("鍵").let { it >= 0 && it + 1 < t.size && t[it + 1].isNotEmpty() } }

    @Test
    fun makingKeysWithAndWithoutAPassphraseAndDeletingOne() {
        click("鍵")
        // Leading and trailing spaces are dropped and the inner run of spaces becomes one dash,
        // giving my-laptop.
        Fixture.type(rule, "鍵の名前", " my  laptop ")
        Fixture.type(rule, "合言葉（なくてもよい）", "secret")
        click("鍵を作る")
        Fixture.waitFor(rule) { shown("鍵 my-laptop を作りました。") }
        Fixture.type(rule, "鍵の名前", "plain")
        click("鍵を作る")
        Fixture.waitFor(rule) { shown("鍵 plain を作りました。") }
        // The destructuring relies on Keys.list returning the two keys in creation order.
        val (laptop, plain) = Keys.list(app)
        // The second value of Keys.secret is the stored passphrase, empty for the key made without
        // one.
        assertEquals("secret", Keys.secret(app, laptop.id)!!.second)
        assertEquals("", Keys.secret(app, plain.id)!!.second)
        assertTrue(laptop.publicLine.startsWith("ssh-ed25519 ") && laptop.fingerprint.startsWith("SHA256:"))
        // The first 消す button is my-laptop's, since that key is the one that disappears.
        rule.onAllNodesWithText("消す")[0].performClick()
        Fixture.waitFor(rule) { !shown("my-laptop") }
        assertEquals(listOf("plain"), Keys.list(app).map { it.name })
    }

    @Test
    fun addingTheAppsKeyToAServerLoggingInWithItAndRemovingIt() {
        val k = Keys.create(app, "phone", "")
        files()
        click("鍵"); click("このアプリの鍵を足す"); rule.onNodeWithText("phone").performClick()
        // Only the type and key part are compared: substringBeforeLast drops the text after the
        // last space.
        Fixture.waitFor(rule) { authorized.exists() && authorized.readText().contains(k.publicLine.substringBeforeLast(' ')) }
        files(key = "phone")
        assertTrue(shown("a.txt"))
        click("鍵")
        Fixture.waitFor(rule) { shown("phone（このアプリの鍵）") }
        // 外す then a confirming tap; the key leaves authorized_keys but stays in the app, as the
        // count of 1 shows.
        click("外す"); rule.onNodeWithText("消す").performClick()
        Fixture.waitFor(rule) { authorized.readText().isBlank() }
        assertEquals(1, Keys.list(app).size)
        // With the key gone from the server, key login must end in the error state.
        files(key = "phone")
        assertFalse(shown("a.txt"))
    }

    @Test
    fun aWrongPassphraseEndsInTheErrorStatus() {
        val k = Keys.create(app, "locked", "right")
        // The public line is written by hand, so the server trusts the key and only the passphrase
        // decides the outcome.
        authorized.parentFile!!.mkdirs(); authorized.writeText(k.publicLine + "\n")
        files(key = "locked", passphrase = "wrong")
        assertFalse(shown("a.txt"))
        // With no passphrase typed, the login succeeds, unlike the wrong one above.
        files(key = "locked")
        assertTrue(shown("a.txt"))
    }
}

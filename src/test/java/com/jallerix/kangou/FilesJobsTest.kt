/*
 * UI tests for the Files screen against real local servers. Before each test, a temp home gets two
 * files and a folder, an SSH/SFTP server is rooted there, and the app is registered and connected.
 * sftp() fills the Setup form, accepts the first-seen host key and waits for the listing. Tests
 * then browse, make, rename and delete entries and move files in both directions, checking the
 * screen and the files on disk. The last test repeats the actions over an FTP server rooted at the
 * same home.
 */
package com.jallerix.kangou

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FilesJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var server: MgmtServer
    private lateinit var ssh: SshServer
    /**
     * JUnit builds a new instance for each test, so every test gets its own empty home.
     */
    private val home = Files.createTempDirectory("home").toFile()

    @Before fun up() {
        File(home, "a.txt").writeText("hello")
        File(home, "b.txt").writeText("bye")
        File(home, "docs").mkdir()
        File(home, "docs/inner.txt").writeText("in")
        Fixture.reset(); server = Fixture.server(); ssh = Fixture.sshServer(home)
        Fixture.register(rule, server.url())
        Fixture.connected(rule)
    }
    @After fun down() { Fixture.reset(); server.stop(); ssh.stop(true) }

    /**
     * Fetches all matches instead of using onNodeWithText, so zero or several matches give an
     * answer instead of an exception.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    private fun open(kind: String, port: Int) {
        Fixture.setup(rule, kind, port)
        rule.onNodeWithText("つなぐ").performScrollTo().performClick()
    }

    private fun sftp() {
        open("ファイル（SFTP）", ssh.port)
        // Each test's SSH server has a freshly generated host key, so the first-connection prompt
        // always appears and must be accepted.
        Fixture.waitFor(rule) { shown("はじめての接続先です") }
        click("信じてつなぐ")
        Fixture.waitFor(rule) { shown("a.txt") }
    }

    /** Plays the phone's document picker: answers the app's request with a file. */
    private fun pick(file: File) {
        // Waits first so the screen has actually launched its picker request before it is
        // answered.
        rule.waitForIdle()
        val act = shadowOf(rule.activity)
        // Answers the latest activity started for a result with RESULT_OK and a file URI, as a
        // document picker would.
        act.receiveResult(act.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun nameDialog(name: String, ok: String) {
        Fixture.type(rule, "名前", name)
        click(ok)
    }

    @Test
    fun browsingOpensAFolderAndGoesUp() {
        sftp()
        assertTrue(shown("b.txt") && shown("docs"))
        click("docs")
        Fixture.waitFor(rule) { shown("inner.txt") }
        rule.onNodeWithText("/docs").assertExists()
        click("上へ")
        Fixture.waitFor(rule) { shown("a.txt") }
    }

    @Test
    fun makingAFolderAndARefusedOneThatIsAlreadyThere() {
        sftp()
        click("フォルダを作る"); nameDialog("new", "作る")
        Fixture.waitFor(rule) { shown("new") }
        assertTrue(File(home, "new").isDirectory)
        click("フォルダを作る"); nameDialog("new", "作る")
        // A second folder with the same name must fail with a server message containing "exist";
        // opening docs afterwards shows the screen is still usable.
        Fixture.waitFor(rule) { rule.onAllNodesWithText("exist", substring = true).fetchSemanticsNodes().isNotEmpty() }
        click("docs")
        Fixture.waitFor(rule) { shown("inner.txt") }
    }

    @Test
    fun renamingAndDeletingAFileAndAFolder() {
        sftp()
        click("a.txt"); click("名前を変える"); nameDialog("c.txt", "変える")
        Fixture.waitFor(rule) { shown("c.txt") }
        assertEquals("hello", File(home, "c.txt").readText())
        // The second 消す confirms the dialog opened by the first.
        click("b.txt"); click("消す"); click("消す")
        Fixture.waitFor(rule) { !shown("b.txt") }
        // Index 1 is the second row's menu button, which must belong to docs, since docs is gone
        // afterwards.
        rule.onAllNodesWithText("⋯")[1].performClick(); click("消す"); click("消す")
        Fixture.waitFor(rule) { !shown("docs") }
        assertFalse(File(home, "docs").exists() || File(home, "b.txt").exists())
    }

    @Test
    fun uploadingAndDownloadingAFile() {
        sftp()
        val local = File.createTempFile("upload", ".txt").apply { writeText("from the phone") }
        click("送る"); pick(local)
        // The upload is stored remotely as upload.bin whatever the local file is called.
        Fixture.waitFor(rule) { shown("upload.bin") }
        assertEquals("from the phone", File(home, "upload.bin").readText())
        val saved = File.createTempFile("down", ".txt")
        // Saving goes through the picker too: pick hands back saved as the destination, and the
        // wait ends when it holds the remote file's text.
        click("a.txt"); click("保存する"); pick(saved)
        Fixture.waitFor(rule) { saved.readText() == "hello" }
    }

    @Test
    fun theSameScreenOverFtp() {
        // A Japanese file name checks that listing and renaming over FTP keep non-ASCII names
        // intact.
        File(home, "報告.txt").writeText("report")
        val ftp = Fixture.ftpServer(home)
        try {
            open("ファイル（FTP）", Fixture.ftpPort(ftp))
            Fixture.waitFor(rule) { shown("a.txt") && shown("docs") && shown("報告.txt") }
            click("報告.txt"); click("名前を変える"); nameDialog("議事録.txt", "変える")
            Fixture.waitFor(rule) { shown("議事録.txt") }
            assertEquals("report", File(home, "議事録.txt").readText())
            click("docs")
            Fixture.waitFor(rule) { shown("inner.txt") }
            click("フォルダを作る"); nameDialog("sub", "作る")
            Fixture.waitFor(rule) { shown("sub") }
            assertTrue(File(home, "docs/sub").isDirectory)
        } finally {
            ftp.stop()
        }
    }
}

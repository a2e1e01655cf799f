/*
 * Tests the Files code beneath the screen. It covers openSession's choice of FTP or SFTP and its
 * refusal while not connected, the progress callback's fraction and label, and whether downloads
 * and uploads clean up their staging files. Each test sets Mesh to Connected with a loopback
 * scope, then opens sessions on a helper thread while answering host key prompts. Downloads go
 * through a test DocumentsProvider whose documents are files in the app cache, so a failed save
 * shows up as a recorded delete request.
 */
package com.jallerix.kangou

import android.app.Application
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsProvider
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import io.obnetro.gomobile.connect.FileSession
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FilesRulesTest {
    /** The phone's documents app: hands out files and records what it is asked to delete. */
    class Docs : DocumentsProvider() {
        /**
         * Records ids given to deleteDocument instead of removing anything, so a test can assert
         * which document the app asked to delete.
         */
        val deleted = ArrayList<String>()
        override fun onCreate() = true
        override fun queryRoots(p: Array<String>?) = MatrixCursor(arrayOf("root_id"))
        override fun queryDocument(id: String?, p: Array<String>?) = MatrixCursor(arrayOf("document_id"))
        override fun queryChildDocuments(parent: String?, p: Array<String>?, s: String?) = MatrixCursor(arrayOf("document_id"))
        /**
         * Every document id maps to a file of that name in the cache dir, created on open, so
         * written bytes can be read straight from disk.
         */
        override fun openDocument(id: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(context!!.cacheDir, id), ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE)
        override fun deleteDocument(id: String) { deleted.add(id) }
    }

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val home = Files.createTempDirectory("home").toFile()
    /**
     * Started when the instance is built, before up(); down() stops it.
     */
    private val ssh = Fixture.sshServer(home)

    @Before fun up() {
        Fixture.reset()
        // Sets a loopback scope and Connected state directly, with no engine running; the refusal
        // case later switches to Idle.
        Mesh.scopeCidrs.value = "127.0.0.0/8"
        Mesh.state.value = MeshState.Connected
        File(home, "a.txt").writeText("hello")
    }
    @After fun down() { ssh.stop(true); Fixture.reset() }

    /** Opens a session as the Files screen does, saying yes to the host key. */
    private fun open(req: Request): FileSession {
        var s: Result<FileSession>? = null
        // openSession runs on its own thread because it can wait for a host key answer.
        val t = Thread { s = runCatching { runBlocking { openSession(req, app) } } }.apply { start() }
        // Meanwhile this loop completes any pending prompt with true, polling every 20 ms until
        // the thread ends.
        while (t.isAlive) { ConnectManager.hostKeyPrompt.value?.answer?.complete(true); Thread.sleep(20) }
        // Rethrows whatever openSession threw, so callers see its message.
        return s!!.getOrThrow()
    }

    @Test
    fun progressIsAFractionOrUnknownWithItsLabel() {
        val p = mutableStateOf(0f); val l = mutableStateOf("")
        // 512 of 2048 gives 0.25 and both sizes in the label.
        FilesScreenProgressCallback(p, l).progress(512, 2048)
        assertEquals(0.25f, p.value)
        assertEquals("512 B / 2.0 KB", l.value)
        // A total of 0 means unknown: the fraction becomes −1 and the label shows only the bytes
        // done.
        FilesScreenProgressCallback(p, l).progress(512, 0)
        assertEquals(-1f, p.value)
        assertEquals("512 B", l.value)
    }

    @Test
    fun openSessionTakesFtpForFtpAndSftpOtherwise() {
        val ftp = Fixture.ftpServer(home)
        try {
            val f = open(Request(Kind.Ftp, "127.0.0.1", Fixture.ftpPort(ftp), "kan", "pw", "", "", ""))
            assertTrue(f.list("/").contains("a.txt"))
            f.close()
            val s = open(Request(Kind.Sftp, "127.0.0.1", ssh.port, "kan", "pw", "", "", ""))
            assertTrue(s.list("/").contains("a.txt"))
            s.close()
            Mesh.state.value = MeshState.Idle
            // With Mesh Idle, the same SFTP request must fail with the not-connected message.
            assertEquals("KANGOU につながっていません", runCatching { open(Request(Kind.Sftp, "127.0.0.1", ssh.port, "kan", "pw", "", "", "")) }.exceptionOrNull()?.message)
        } finally {
            ftp.stop()
        }
    }

    @Test
    fun aFailedDownloadDeletesTheDocumentAndLeavesNoTempFile() {
        val docs = Robolectric.buildContentProvider(Docs::class.java).create(ProviderInfo().apply {
            authority = "test.docs"; exported = true; grantUriPermissions = true
            readPermission = android.Manifest.permission.MANAGE_DOCUMENTS; writePermission = readPermission
        }).get()
        // The document id "out" becomes cacheDir/out through Docs.openDocument.
        val uri: Uri = DocumentsContract.buildDocumentUri("test.docs", "out")
        val s = open(Request(Kind.Sftp, "127.0.0.1", ssh.port, "kan", "pw", "", "", ""))
        val path = mutableStateOf("/")
        val cb = FilesScreenProgressCallback(mutableStateOf(0f), mutableStateOf(""))
        saveDownload(app, FileItem("a.txt", 5, false, ""), cb, uri, path, s)
        assertEquals("hello", File(app.cacheDir, "out").readText())
        // A missing remote file must make saveDownload throw.
        assertTrue(runCatching { saveDownload(app, FileItem("gone.txt", 5, false, ""), cb, uri, path, s) }.isFailure)
        // After the failure the destination document must have been deleted exactly once, and the
        // xfer staging folder left empty.
        assertEquals(listOf("out"), docs.deleted)
        assertTrue(File(app.cacheDir, "xfer").list()!!.isEmpty())
    }

    @Test
    fun anUploadRemovesItsStagingFileAfterSuccessAndFailure() {
        val s = open(Request(Kind.Sftp, "127.0.0.1", ssh.port, "kan", "pw", "", "", ""))
        val src = Uri.fromFile(File.createTempFile("phone", ".txt").apply { writeText("data") })
        val cb = FilesScreenProgressCallback(mutableStateOf(0f), mutableStateOf(""))
        // FilesScreenUpload is built first and then invoked with the session; the file lands
        // remotely as upload.bin.
        runBlocking { FilesScreenUpload(app, src, cb, mutableStateOf("/"))(s) }
        assertEquals("data", File(home, "upload.bin").readText())
        // A missing remote folder must fail, and both runs must leave the xfer staging folder
        // empty.
        assertTrue(runCatching { runBlocking { FilesScreenUpload(app, src, cb, mutableStateOf("/missing"))(s) } }.isFailure)
        assertTrue(File(app.cacheDir, "xfer").list()!!.isEmpty())
    }
}

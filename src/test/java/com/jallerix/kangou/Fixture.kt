package com.jallerix.kangou

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.nio.file.Files
import kangou.stubs.MgmtServer
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.shell.InteractiveProcessShellFactory
import org.apache.sshd.sftp.server.SftpSubsystemFactory

/** What the job tests share: the management stand-in, a clean Mesh, and the user's steps. */
object Fixture {
    const val KEY = "KANGOU-SETUP-1"

    /** stubs/mgmt.json; its gate runs only when a test asks for gates. */
    fun settings(gates: Boolean = false) = MgmtServer.settings("stubs/mgmt.json").apply {
        if (!gates) getJSONArray("gateways").getJSONObject(0).remove("address")
    }

    fun server(gates: Boolean = false) = MgmtServer(0, settings(gates))

    /** The singletons outlive a Robolectric test: end any running engine and clear what it left. */
    fun reset() {
        KangouVpnService.getClient()?.stop()
        val t0 = System.currentTimeMillis()
        while (KangouVpnService.getClient() != null && System.currentTimeMillis() - t0 < 10_000) Thread.sleep(20)
        Mesh.state.value = MeshState.Idle
        Mesh.myIp.value = ""; Mesh.peers.value = emptyList(); Mesh.device.value = null
        Mesh.lastError.value = ""; Mesh.registerError.value = ""; Mesh.registering.value = false
        Mesh.setPendingKey(null); Mesh.setPendingName(""); Mesh.setPendingUrl(Mesh.DEFAULT_URL)
        ConnectManager.go(Page.Home)
        ConnectManager.gates.value = emptyList()
    }

    fun waitFor(rule: ComposeTestRule, ms: Long = 20_000, cond: () -> Boolean) =
        try { rule.waitUntil(ms) { Host.idle(); cond() } } catch (e: Throwable) { throw AssertionError("screen: " + Host.texts(rule), e) }

    fun type(rule: ComposeTestRule, label: String, text: String) {
        val field = rule.onNode(hasSetTextAction() and hasText(label))
        field.performTextClearance()
        field.performTextInput(text)
    }

    /** From Home, opens the Setup form and fills it in for 127.0.0.1 as kan (kind: a chip's label). */
    fun setup(rule: ComposeTestRule, kind: String?, port: Int, password: String? = "pw") {
        ConnectManager.go(Page.Home)
        rule.waitForIdle()
        rule.onNodeWithText("つなぎ先を入れてつなぐ").performClick()
        if (kind != null) rule.onNodeWithText(kind).performClick()
        type(rule, "つなぎ先（番地か名前）", "127.0.0.1")
        type(rule, "口", port.toString())
        type(rule, "利用者名", "kan")
        if (password != null) type(rule, "パスワード", password)
    }

    /** Fills in the registration form and taps つなぐ. */
    fun register(rule: ComposeTestRule, url: String, key: String = KEY, name: String = "") {
        if (name.isNotEmpty()) type(rule, "会社の呼び名（任意）", name)
        type(rule, "登録用の鍵", key)
        type(rule, "接続先", url)
        rule.onNodeWithText("つなぐ").performClick()
    }

    /**
     * An SSH server on 127.0.0.1 (user kan, password pw, or a key in home/.ssh/authorized_keys) with a
     * shell and SFTP rooted at home; a new server has a new host key.
     */
    fun sshServer(home: File = Files.createTempDirectory("home").toFile(), port: Int = 0): SshServer =
        SshServer.setUpDefaultServer().apply {
            host = "127.0.0.1"
            this.port = port
            keyPairProvider = SimpleGeneratorHostKeyProvider()
            setPasswordAuthenticator { u, p, _ -> u == "kan" && p == "pw" }
            publickeyAuthenticator = AuthorizedKeysAuthenticator(File(home, ".ssh/authorized_keys").toPath())
            shellFactory = InteractiveProcessShellFactory.INSTANCE
            subsystemFactories = listOf(SftpSubsystemFactory())
            fileSystemFactory = VirtualFileSystemFactory(home.toPath())
            start()
        }

    /** An FTP server on 127.0.0.1 (user kan, password pw) rooted at home. */
    fun ftpServer(home: File): org.apache.ftpserver.FtpServer {
        val f = org.apache.ftpserver.FtpServerFactory()
        f.addListener("default", org.apache.ftpserver.listener.ListenerFactory().apply { serverAddress = "127.0.0.1"; port = 0 }.createListener())
        f.userManager.save(org.apache.ftpserver.usermanager.impl.BaseUser().apply {
            name = "kan"; password = "pw"; homeDirectory = home.absolutePath
            authorities = listOf(org.apache.ftpserver.usermanager.impl.WritePermission())
        })
        return f.createServer().apply { start() }
    }

    fun ftpPort(s: org.apache.ftpserver.FtpServer) =
        (s as org.apache.ftpserver.impl.DefaultFtpServer).listeners.getValue("default").port

    /** Plays the company's administrator, e.g. admin(server, "approve?id=r1"). */
    fun admin(server: MgmtServer, call: String) {
        val c = java.net.URL(server.url() + "/admin/" + call).openConnection() as java.net.HttpURLConnection
        c.requestMethod = "POST"
        check(c.responseCode == 200) { c.errorStream?.readBytes()?.decodeToString().orEmpty() }
    }

    fun connected(rule: ComposeTestRule) = waitFor(rule) { Mesh.state.value == MeshState.Connected && Mesh.peers.value.isNotEmpty() }
}

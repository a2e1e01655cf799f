/*
 * Opens a remote FileSession from a Request, using FTP when kind is Ftp and SFTP otherwise. Both
 * go through the scope ConnectManager currently holds.
 */
package com.jallerix.kangou

import android.content.Context

import io.obnetro.gomobile.connect.Connect
import io.obnetro.gomobile.connect.FileSession
import io.obnetro.gomobile.connect.Target

/** 接続情報から FileSession を開く（SFTP / FTP）。 */
suspend fun openSession(req: Request, ctx: Context): FileSession {
    // A null scope throws here, so call this only after connecting.
    val scope = ConnectManager.scope() ?: error("KANGOU につながっていません")
    return if (req.kind == Kind.Ftp) {
        // FTP logs in with the password only; privateKey, passphrase and via are not passed.
        Connect.openFTP(scope, req.host, req.port.toLong(), req.user, req.password)
    } else {
        val t = Target()
        t.host = req.host; t.port = req.port.toLong(); t.user = req.user
        t.password = req.password
        t.privateKey = req.privateKey; t.passphrase = req.passphrase
        t.via = req.via
        Connect.openSFTP(scope, ConnectManager.knownHosts(ctx), t, ConnectManager.asker)
    }
}

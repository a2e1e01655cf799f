/*
 * Serves as the cleanup result of a DisposableEffect. It detaches the session from ConnectManager
 * and from the state, then closes it off the calling thread.
 */
package com.jallerix.kangou

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import io.obnetro.gomobile.connect.FileSession

/** Clear the live SFTP session and hand the old one to a background thread. */
internal class FilesSessionDisposer(
    private val fsState: MutableState<FileSession?>,
) : DisposableEffectResult {
    override fun dispose() {
        ConnectManager.setLiveSftp(null)
        // The old value is read before clearing so CloseSession gets that session, which may be
        // null.
        val s = fsState.value
        fsState.value = null
        Thread(
            CloseSession(s)
        ).start()
    }
}

/*
 * Copies the content behind a URI into a cache file, then uploads that file to a path under the
 * current directory and sends progress to the callback. The finally block removes the staging file
 * after a success, a failure or a cancellation.
 */
package com.jallerix.kangou

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import io.obnetro.gomobile.connect.FileSession
import java.io.File
import java.io.FileOutputStream

/** Stage the picked content to a file and upload it into the current directory, reporting progress. */
internal class FilesScreenUpload(
    private val ctx: Context,
    private val uri: Uri,
    private val progressCb: FilesScreenProgressCallback,
    private val pathState: MutableState<String>,
) : suspend (FileSession) -> Unit {
    override suspend operator fun invoke(session: FileSession) {
        val name = ctx.displayName(uri) ?: "upload.bin"
        val dir = File(ctx.cacheDir, "xfer").apply { mkdirs() }
        // The nanoTime suffix gives each staging file its own name.
        val tmp = File(dir, "up-" + System.nanoTime())
        try {
            ctx.contentResolver.openInputStream(uri)!!.use { input ->
                FileOutputStream(tmp).use { output ->
                    input.copyTo(output)
                }
            }
            // Reads the directory at call time, so the upload goes to whatever directory is
            // current when it runs.
            val remote = join(pathState.value, name)
            session.upload(tmp.absolutePath, remote, progressCb)
        } finally {
            tmp.delete()
        }
    }
}

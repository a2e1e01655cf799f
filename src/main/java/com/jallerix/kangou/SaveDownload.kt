/*
 * Downloads a remote file into a uniquely named temp file in the app cache, then copies it into
 * the caller's content URI. The remote path is the current directory value joined with the item's
 * name.
 */
package com.jallerix.kangou

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract

import androidx.compose.runtime.MutableState

import io.obnetro.gomobile.connect.FileSession
import io.obnetro.gomobile.connect.Progress

import java.io.File

// "Download & save": pull the remote file to the app cache, then stream it into
// the user-chosen output file. The temp file is always removed; the output is
// deleted on failure.
internal fun saveDownload(
    ctx: Context,
    item: FileItem,
    progressCb: Progress,
    uri: Uri,
    path: MutableState<String>,
    session: FileSession,
) {
    val dir = File(ctx.cacheDir, "xfer").apply { mkdirs() }
    val local = File(dir, "down-${System.nanoTime()}")
    try {
        session.download(join(path.value, item.name), local.absolutePath, progressCb)
        // If the resolver returns no stream, `!!` throws, which still reaches the catch block, so
        // the chosen document is deleted and the error passes on.
        ctx.contentResolver.openOutputStream(uri)!!.use { out -> local.inputStream().use { it.copyTo(out) } }
    } catch (e: Throwable) {
        // Don't leave an empty/partial file the user never wanted.
        try { DocumentsContract.deleteDocument(ctx.contentResolver, uri) } catch (_: Exception) {}
        // Rethrowing leaves error handling to the caller; the finally block still deletes the temp
        // file.
        throw e
    } finally {
        local.delete()
    }
}

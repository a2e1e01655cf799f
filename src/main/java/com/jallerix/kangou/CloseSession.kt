/*
 * A Runnable that closes a session, doing nothing on null and swallowing any exception from close.
 */
package com.jallerix.kangou

import io.obnetro.gomobile.connect.FileSession

internal class CloseSession(private val s: FileSession?) : Runnable {
    override fun run() { try { s?.close() } catch (_: Exception) {} }
}

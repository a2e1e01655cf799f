/*
 * Binds a transfer action to its session so the action can run as a coroutine body; the scope
 * argument is ignored.
 */
package com.jallerix.kangou

import io.obnetro.gomobile.connect.FileSession
import kotlinx.coroutines.CoroutineScope

internal class FilesScreenRun(
    private val work: suspend (FileSession) -> Unit,
    private val session: FileSession,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        work(session)
    }
}

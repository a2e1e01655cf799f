/*
 * Makes a folder under the current path after trimming surrounding whitespace from the typed name.
 */
package com.jallerix.kangou

import androidx.compose.runtime.MutableState
import io.obnetro.gomobile.connect.FileSession

internal suspend fun createFolder(
    session: FileSession,
    name: String,
    pathState: MutableState<String>,
) {
    session.mkdir(join(pathState.value, name.trim()))
}

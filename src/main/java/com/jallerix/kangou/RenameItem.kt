/*
 * Renames the dialog's item in the current directory to the trimmed new name.
 */
package com.jallerix.kangou

import androidx.compose.runtime.MutableState
import io.obnetro.gomobile.connect.FileSession

internal suspend fun renameItem(
    session: FileSession,
    d: Dlg?,
    name: String,
    pathState: MutableState<String>,
) {
    // d must be a Dlg.Rename, and a null or other value makes the cast throw.
    session.rename(join(
        pathState.value,
        (d as Dlg.Rename).item.name
    ),
        join(pathState.value, name.trim())
    )
}

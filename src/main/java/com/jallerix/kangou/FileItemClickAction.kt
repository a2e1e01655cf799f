/*
 * Handles a tap on a listed item as a no-argument callback. Non-directory items only set dlgState
 * to the actions dialog and return. Directories hand the path, session, busy, item-list and status
 * states to reloadItem.
 */
package com.jallerix.kangou

import androidx.compose.runtime.MutableState
import io.obnetro.gomobile.connect.FileSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Item tap => folders are listed in place, files open the actions dialog.
 */
internal class FileItemClickAction(
    private val item: FileItem,
    private val scope: CoroutineScope,
    private val pathState: MutableState<String>,
    private val fsState: MutableState<FileSession?>,
    private val busyState: MutableState<Boolean>,
    private val itemsState: MutableState<List<FileItem>>,
    private val statusState: MutableState<String>,
    private val dlgState: MutableState<Dlg?>,
) : () -> Unit {
    override fun invoke() {
        if (!item.dir) {
            dlgState.value = Dlg.Actions(item)
            return
        }

        // The load runs inside scope.launch, so invoke returns before the directory is read and
        // the shared states are updated later.
        scope.launch {
            reloadItem(
                item = item,
                pathState = pathState,
                fsState = fsState,
                busyState = busyState,
                itemsState = itemsState,
                statusState = statusState,
            )
        }
    }
}

/*
 * Menu callback that always opens the actions dialog for its item, directory or not.
 */
package com.jallerix.kangou

import androidx.compose.runtime.MutableState

internal class FileItemMenuAction(
    private val item: FileItem,
    private val dlgState: MutableState<Dlg?>,
): () -> Unit {
    override fun invoke() {
        dlgState.value = Dlg.Actions(item)
    }
}

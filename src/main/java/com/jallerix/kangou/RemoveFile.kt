package com.jallerix.kangou

import androidx.compose.runtime.MutableState

import io.obnetro.gomobile.connect.FileSession

/** いまの path にあるファイル/フォルダを削除する。 */
internal suspend fun FileSession.removeFile(dlg: Dlg.Delete, pathState: MutableState<String>) =
    remove(join(pathState.value, dlg.item.name), dlg.item.dir)

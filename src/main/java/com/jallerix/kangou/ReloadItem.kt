package com.jallerix.kangou

import androidx.compose.runtime.MutableState

import io.obnetro.gomobile.connect.FileSession

/** いまの path の下のフォルダ item を開いて読む。 */
suspend fun reloadItem(
    item: FileItem,
    fsState: MutableState<FileSession?>,
    busyState: MutableState<Boolean>,
    itemsState: MutableState<List<FileItem>>,
    pathState: MutableState<String>,
    statusState: MutableState<String>,
) = load(fsState, busyState, itemsState, pathState, statusState, join(pathState.value, item.name))

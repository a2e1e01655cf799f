package com.jallerix.kangou

import androidx.compose.runtime.MutableState

import io.obnetro.gomobile.connect.FileSession

/** 親ディレクトリへ上がる（いまの path の1つ上を読み直す）。 */
suspend fun reloadParent(
    fsState: MutableState<FileSession?>,
    busyState: MutableState<Boolean>,
    itemsState: MutableState<List<FileItem>>,
    pathState: MutableState<String>,
    statusState: MutableState<String>,
) = load(fsState, busyState, itemsState, pathState, statusState, parent(pathState.value))

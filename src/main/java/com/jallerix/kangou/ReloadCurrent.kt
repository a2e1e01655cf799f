package com.jallerix.kangou

import androidx.compose.runtime.MutableState

import io.obnetro.gomobile.connect.FileSession

/** いまのディレクトリを読み直す。 */
suspend fun reloadCurrent(
    fsState: MutableState<FileSession?>,
    busyState: MutableState<Boolean>,
    itemsState: MutableState<List<FileItem>>,
    pathState: MutableState<String>,
    statusState: MutableState<String>,
) = load(fsState, busyState, itemsState, pathState, statusState, pathState.value)

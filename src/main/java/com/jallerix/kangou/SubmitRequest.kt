/*
 * Sends the request off the main thread, then clears the sending flag and reports success through
 * onDone or failure through error.
 */
package com.jallerix.kangou

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 登録申請を送信する（I/O を IO ディスパッチャで実行し UI を解放する）。
// 送信中フラグを戻し、成功なら onDone を呼ぶ。
// 失敗なら失敗理由を [error] に出す。
suspend fun submitRequest(
    context: Context,
    params: DRequestParams,
    sending: MutableState<Boolean>,
    onDone: (String) -> Unit,
    error: MutableState<String>,
) {
    // Only the request runs on IO; the state writes below run back in the caller's context.
    val r = withContext(Dispatchers.IO) { requestDevice(context, params) }
    // Cleared before either branch, so the flag resets on both outcomes.
    sending.value = false
    r.onSuccess {
        KangouVpnService.pokeDevice()
        onDone("申請しました。承認されるとお知らせします。")
    }.onFailure { error.value = it.message ?: "申請できませんでした" }
}

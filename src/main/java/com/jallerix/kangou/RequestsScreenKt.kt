/*
 * Thin readers and writers wrap Compose state holders for the request handlers. Device calls go
 * through runAction, which marks a request busy, runs the call on the IO dispatcher and then posts
 * a success or error message. Finishing clears the selection before that background call starts.
 */
package com.jallerix.kangou

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Top-level functions of RequestsScreenKt.kt: small state readers and writers, a helper that
// runs a device action in the background and reports its outcome, and the handlers that
// cancel or finish a request.
//
// Members used here that are declared elsewhere in this file:
//   private fun setMessage(state: MutableState<String>, s: String)
//   private fun setBusyId(state: MutableState<String>, s: String)
//   private fun setSelectedReq(state: MutableState<DReq?>, req: DReq?)
private fun readLongState(state: MutableLongState): Long {
    return state.longValue
}

private fun readBoolState(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeBoolState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBusyId(state: MutableState<String>): String {
    return state.value
}

private fun readMessage(state: MutableState<String>): String {
    return state.value
}

private fun readSelectedReq(state: MutableState<DReq?>): DReq? {
    return state.value
}

private fun runAction(
    scope: CoroutineScope,
    busyId: MutableState<String>,
    message: MutableState<String>,
    id: String,
    what: String,
    ok: String,
    action: () -> Unit
) {
    // The busy id is set before the launch and reset to empty after the action ends, whether it
    // threw or not.
    setBusyId(busyId, id)
    setMessage(message, "")
    scope.launch {
        // runCatching turns any exception into a failed Result, so the cleanup below always runs.
        val result = withContext(Dispatchers.IO) { runCatching { action() } }
        setBusyId(busyId, "")
        val err = result.exceptionOrNull()
        // A failure shows what plus the exception message, or a fallback text when that message is
        // null.
        setMessage(message, if (err != null) "$what：${err.message ?: "うまくいきませんでした"}" else ok)
        KangouVpnService.pokeDevice()
    }
}

private fun cancelReq(ctx: Context, req: DReq) {
    DeviceApi.cancel(ctx, req.id)
}

private fun selectReq(req: DReq, target: MutableState<DReq?>) {
    setSelectedReq(target, req)
}

private fun confirmFinish(
    req: DReq,
    target: MutableState<DReq?>,
    ctx: Context,
    scope: CoroutineScope,
    busyId: MutableState<String>,
    message: MutableState<String>
) {
    // The selection is cleared before the action starts, so it stays cleared whether finish
    // succeeds or fails.
    setSelectedReq(target, null)
    runAction(scope, busyId, message, req.id, "終えられませんでした", "許可を終えました。") { DeviceApi.finish(ctx, req.id) }
}

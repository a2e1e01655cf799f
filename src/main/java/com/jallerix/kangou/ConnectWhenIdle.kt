/*
 * Runs the connect callback only once the mesh is idle, first stopping the VPN if it is needed.
 */
package com.jallerix.kangou

import android.content.Context

/**
 * 接続ボタンの入口。アイドルなら直ちに onConnect。
 * 接続中ならいったん VPN を止め、アイドルになるのを待ってから onConnect を呼ぶ。
 * 待ちきれなかったときは保留中のキーを捨て、登録エラーを出して終わる。
 */
internal suspend fun connectWhenIdle(ctx: Context, onConnect: () -> Unit) {
    if (Mesh.state.value == MeshState.Idle) { onConnect(); return }
    // Stopping first lets the state move toward Idle during the wait.
    KangouVpnService.stop(ctx)
    if (!withTimeoutOrNullIdle()) {
        Mesh.setPendingKey(null)
        Mesh.registerError.value = "いまの接続がまだ切れていません。しばらくしてから、もう一度お試しください。"
        return
    }
    onConnect()
}

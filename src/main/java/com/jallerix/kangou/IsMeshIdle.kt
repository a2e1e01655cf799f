package com.jallerix.kangou

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * メッシュがアイドル（未接続）か。withTimeoutOrNullIdle の待ち条件。
 */
internal fun isMeshIdle(state: MeshState): Boolean = (state == MeshState.Idle)

/**
 * isMeshIdle になるまで待つ。数秒で待ちきれなければ false。
 * The engine reports Idle (onDisconnected) before its run() returns, so the wait also lasts until
 * the service has stopped itself and released the client.
 */
internal suspend fun withTimeoutOrNullIdle(): Boolean = withContext(Dispatchers.IO) {
    withTimeoutOrNull(10_000) {
        while (!isMeshIdle(Mesh.state.value) || KangouVpnService.getClient() != null) delay(50)
        true
    } ?: false
}

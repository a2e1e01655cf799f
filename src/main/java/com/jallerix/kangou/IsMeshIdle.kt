package com.jallerix.kangou

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * メッシュがアイドル（未接続）か。withTimeoutOrNullIdle の待ち条件。
 */
internal fun isMeshIdle(state: MeshState): Boolean = (state == MeshState.Idle)

/**
 * isMeshIdle になるまで待つ。数秒で待ちきれなければ false。
 */
internal suspend fun withTimeoutOrNullIdle(): Boolean =
    withTimeoutOrNull(10_000) { Mesh.state.first { isMeshIdle(it) } } != null

package com.jallerix.kangou

/**
 * メッシュがアイドル（未接続）か。withTimeoutOrNullIdle の待ち条件。
 */
internal fun isMeshIdle(state: MeshState): Boolean = (state == MeshState.Idle)

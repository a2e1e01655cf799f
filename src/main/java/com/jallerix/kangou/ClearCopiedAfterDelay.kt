/*
 * Expires the copied indication for one peer row.
 */
package com.jallerix.kangou

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// 2.5秒後、まだこの相手の IP がコピー済み表示なら表示を消す
internal suspend fun clearCopiedAfterDelay(row: PeerRow, copied: MutableState<String>) {
    delay(2500)
    // The check stops an older timer from clearing a copy shown for a newer row.
    if (copied.value == row.ip) copied.value = ""
}

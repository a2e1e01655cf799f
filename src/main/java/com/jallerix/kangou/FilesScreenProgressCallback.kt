/*
 * Turns transfer byte counts into a 0..1 fraction and a readable label, both held in Compose
 * state.
 */
package com.jallerix.kangou

import androidx.compose.runtime.MutableState
import io.obnetro.gomobile.connect.Progress

/** Reports transfer progress back to the UI. */
internal class FilesScreenProgressCallback(
    private val progressState: MutableState<Float>,
    private val progressLabelState: MutableState<String>,
) : Progress {
    override fun progress(done: Long, total: Long) {
        // -1 marks an unknown total
        progressState.value = if (total > 0L) done.toFloat() / total else -1f
        // For example, done=512 and total=2048 give 0.25 and a "done / total" label, while a total
        // of 0 leaves only the done size.
        val d = humanSize(done)
        progressLabelState.value = if (total > 0L) d + " / " + humanSize(total) else d
    }
}

/*
 * Draws one row of the file list from an index into a fixed list of items, and hands the screen's
 * shared states to the row-tap and button handlers. Both handlers are remembered per item, and the
 * shared busy flag gates both of them, so no new action starts while one is running.
 */
package com.jallerix.kangou

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.obnetro.gomobile.connect.FileSession
import kotlinx.coroutines.CoroutineScope

/**
 * One row of the file listing: kind glyph + name + size/date + a button that puts the item into
 * the dialog state. Tapping the row is disabled while busy.
 */
internal class FilesScreenItemContent(
    private val files: List<FileItem>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val path: MutableState<String>,
    private val fs: MutableState<FileSession?>,
    private val itemsState: MutableState<List<FileItem>>,
    private val status: MutableState<String>,
    private val dlg: MutableState<Dlg?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must fall inside files, so files must be the same list that gave the lazy list
        // its item count.
        val f = files[index]
        // Only the item and scope are keys; the state holders can stay out because the
        // MutableState objects stay the same while their values change.
        val onClick = remember(
            f,
            scope,
        ) {
            FileItemClickAction(
                f,
                scope,
                path,
                fs,
                busy,
                itemsState,
                status,
                dlg,
            )
        }
        // clickable comes before padding, so the whole padded area responds to taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    enabled = !busy.value,
                    onClick = onClick,
                )
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = if (f.dir) "▸" else "·",
                color = ai,
                fontSize = 16.sp,
                modifier = Modifier.padding(end = 10.dp),
            )
            // weight(1f) gives the text column the leftover width, which keeps the button at the
            // right edge.
            Column(
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    text = f.name,
                    color = sumi,
                    fontSize = 16.sp,
                    fontWeight = if (f.dir) {
                        FontWeight.Bold
                    } else {
                        FontWeight.Normal
                    },
                )
                // A directory shows only its time, while a file shows its size, an ideographic
                // space (U+3000), and then its mtime.
                val s = if (f.dir) {
                    f.mtime
                } else {
                    humanSize(f.size) + "\u3000" + f.mtime
                }
                Text(
                    text = s,
                    color = haido,
                    fontSize = 12.sp,
                )
            }
            val onMenu = remember(f) {
                FileItemMenuAction(
                    f,
                    dlg,
                )
            }
            // The button is disabled while busy, the same as the row tap.
            TextButton(
                onClick = onMenu,
                enabled = !busy.value,
                content = { Text("⋯") },
            )
        }
        HorizontalDivider(
            color = Color(
                color = 0x0F2B2B2B,
            ),
        )
    }
}

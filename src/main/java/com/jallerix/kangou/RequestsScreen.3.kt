/*
 * Renders one access request as a row: the remaining seconds from DeviceApi decide the status
 * text, its color and whether an action is offered. Below the destination it shows a one-line
 * scope summary and any non-blank reason. Pending or still-active requests get one action: a
 * spinner while busy, otherwise a button that calls onPrimary when pending or onSecondary when
 * active.
 */
package com.jallerix.kangou

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Used for the scope line and for any status that is neither active nor pending.
 */
private val Gray = Color(0xFF6B655C)

@Composable
private fun RequestItem(
    req: DReq,
    now: Long,
    base: Long,
    busy: Boolean,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit
) {
    // 許可の残り秒数
    val remainSec = DeviceApi.remainingSec(req, now, base)
    // An approved request whose remaining time has reached zero is not active, so it is drawn in
    // Gray and gets no action.
    val active = req.status == "approved" && remainSec > 0
    // The expiry branch must come first, so remainingText is only ever called with a positive
    // remainSec.
    val statusText = when {
        req.status == "approved" && remainSec <= 0 -> "期限切れ"
        req.status == "approved" -> "許可中（${DeviceApi.remainingText(remainSec)}）"
        else -> DeviceApi.statusLabel(req, now)
    }
    val statusColor = when {
        active -> ai
        req.status == "pending" -> tsuchi
        else -> Gray
    }
    Column(Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // An empty destination shows a dash so the row never has a blank title.
            Text(req.dest.ifEmpty { "—" }, Modifier.weight(1f), color = sumi, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            Text(statusText, color = statusColor, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        val modeLabel = when (req.mode) { "ssh" -> "SSH（記録つき）"; "web" -> "Web（記録つき）"; else -> "そのまま" }
        val scope = buildString {
            append(modeLabel)
            if (req.protocol.isNotEmpty() && req.mode != "ssh" && req.mode != "web") append("　${req.protocol.uppercase()}")
            if (req.ports.isNotEmpty()) append("　口 ${req.ports.joinToString(",")}")
            append("　${req.minutes} 分")
        }
        Text(scope, color = Gray, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
        if (req.reason.isNotBlank()) Text(req.reason, color = sumi, fontSize = 13.sp)
        if (req.status == "pending" || active) {
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.Top) {
                // While busy the spinner replaces the button, so it cannot be tapped again until
                // the caller clears busy.
                if (busy) {
                    CircularProgressIndicator(Modifier.size(22.dp), color = ai, strokeWidth = 2.dp)
                } else if (req.status == "pending") {
                    OutlinedButton(
                        onPrimary,
                        shape = RoundedCornerShape(6.dp),
                    ) { Text("申請中") }
                } else {
                    OutlinedButton(
                        onSecondary,
                        shape = RoundedCornerShape(6.dp),
                    ) { Text("許可中") }
                }
            }
        }
    }
}

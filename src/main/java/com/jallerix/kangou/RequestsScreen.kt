/*
 * Renders two Compose pieces from the shared Mesh.device state: a warning area that shows a banner
 * for a company lockdown or a quarantine of this device, and a summary of connection requests with
 * a button to the requests page. Both collect the same flow, so they redraw whenever the device
 * state changes. While that state is null, the banners are hidden and the button is disabled.
 */
package com.jallerix.kangou

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Gray = Color(0xFF6B655C)

/** 会社からの遮断・隔離の知らせ。 */
@Composable
fun AlertBanner() {
    val device by Mesh.device.collectAsState()
    // A null state returns before drawing anything, so no banner appears until the device state
    // arrives.
    val s = device ?: return
    // With neither lockdown nor quarantine set, it returns early so the padded column is not drawn
    // at all.
    if (s.lockdown == null && s.quarantine == null) return

    Column(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // If both are set, the lockdown banner comes first and the quarantine banner follows 8dp
        // below.
        s.lockdown?.let { Banner("会社全体が遮断されています", "ほかの端末とはつながりません。故障ではありません。", it.reason) }
        s.quarantine?.let { Banner("この端末は隔離されています", "ほかの端末とはつながりません。故障ではありません。", it.reason) }
    }
}

@Composable
private fun Banner(title: String, body: String, reason: String) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color(0xFFF6E7DC), RoundedCornerShape(8.dp))
            .border(1.dp, tsuchi, RoundedCornerShape(8.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, color = Color(0xFF7A4A2E), fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = mincho)
        Spacer(Modifier.height(4.dp))
        Text(body, color = sumi, fontSize = 13.sp)
        // A blank reason drops the reason line. Any other reason is shown trimmed.
        if (reason.isNotBlank()) {
            Text("理由：${reason.trim()}", color = sumi, fontSize = 13.sp)
        }
    }
}

/** 接続の申請の要約（承認待ち・許可中の件数）と、申請画面へのボタン。未接続の間はボタンを押せない。 */
@Composable
fun RequestsSummary() {
    val s by Mesh.device.collectAsState()
    // The current time in whole seconds, read only when this composes, so the counts update only
    // on recomposition.
    val now = System.currentTimeMillis() / 1000
    Text("接続の申請", color = sumi, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = mincho)
    Spacer(Modifier.height(4.dp))
    // A local copy lets Kotlin smart-cast to non-null, which it cannot do on a delegated property.
    val s2 = s
    if (s2 == null) {
        Text("つないでいる間、ここから行き先を申請できます。", color = Gray, fontSize = 14.sp)
    } else {
        val pending = s2.requests.count { it.status == "pending" }
        // Approved requests count only while remainingSec, adjusted by the state's skew, is above
        // zero. An approved request at zero is left out.
        val approved = s2.requests.filter { it.status == "approved" && DeviceApi.remainingSec(it, s2.skewSec, now) > 0 }
        val summary = if (pending == 0 && approved.isEmpty()) "承認待ち・許可中の申請はありません。" else
            "承認待ち $pending 件・許可中 ${approved.size} 件"
        Text(summary, color = sumi, fontSize = 14.sp)
    }
    Spacer(Modifier.height(8.dp))
    OutlinedButton(
        onClick = { ConnectManager.go(Page.Requests) },
        modifier = Modifier.fillMaxWidth().height(46.dp), enabled = s != null,
        shape = RoundedCornerShape(6.dp),
    ) { Text("申請画面へ", fontSize = 16.sp) }
}

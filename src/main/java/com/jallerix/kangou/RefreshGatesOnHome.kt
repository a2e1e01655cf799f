package com.jallerix.kangou

import android.content.Context

/**
 * ホームに来たとき、相手ごとの到達門をその場で再計測する。
 */
internal fun refreshGatesOnHome(ctx: Context, peerIps: List<String>) =
    ConnectManager.refreshGates(ctx, peerIps)

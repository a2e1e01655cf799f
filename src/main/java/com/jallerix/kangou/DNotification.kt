package com.jallerix.kangou

/** One notification that DeviceApi.diff asks for; channel is DeviceApi.CH_ALERT or CH_REQUEST. */
data class DNotification(val id: String, val channel: Int, val title: String, val body: String)

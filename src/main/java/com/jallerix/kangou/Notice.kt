package com.jallerix.kangou

/** 通知の時刻と理由。 */
data class Notice(val at: String, val reason: String)

package com.jallerix.kangou

/** 公開鍵リストの1行。 */
data class PeerKey(val type: String, val fingerprint: String, val comment: String)

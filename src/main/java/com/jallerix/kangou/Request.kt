package com.jallerix.kangou

// ────────── 陳情: フォームのパラメータ束 ──────────
class Request(
    val kind: Kind,
    val host: String,
    val port: Int,
    val user: String,
    val password: String,
    val privateKey: String,
    val passphrase: String,
    val via: String,
)

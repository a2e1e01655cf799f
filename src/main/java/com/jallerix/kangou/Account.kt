package com.jallerix.kangou

/** One registered company. The "default" account keeps the legacy file names (obnetro.cfg, state.json). */
data class Account(val id: String, val name: String, val url: String) {
    val fileSuffix: String get() = if (id == "default") "" else "-$id"
}

/*
 * Holds one peer's name, ip, status, how text and connected flag.
 */
package com.jallerix.kangou

data class PeerRow(
    val name: String,
    val ip: String,
    val status: String,
    val how: String,
    val connected: Boolean,
)

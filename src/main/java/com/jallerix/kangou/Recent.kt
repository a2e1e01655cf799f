/*
 * Holds a kind, host, port, user and via as one value.
 */
package com.jallerix.kangou

data class Recent(
    val kind: Kind,
    val host: String,
    val port: Int,
    val user: String,
    val via: String,
)

/*
 * Immutable record of one request, with its ports as a list, expiresUnix as a Long and createdAt
 * kept as a String.
 */
package com.jallerix.kangou

data class DReq(
    val id: String,
    val status: String,
    val dest: String,
    val mode: String,
    val protocol: String,
    val ports: List<String>,
    val minutes: Int,
    val reason: String,
    val expiresUnix: Long,
    val createdAt: String
)

/*
 * Immutable bundle of request inputs; group and gateway are given as plain Strings, not as DOption
 * values.
 */
package com.jallerix.kangou

data class DRequestParams(
    val destGroup: String,
    val gatewayId: String,
    val destAddr: String,
    val mode: String,
    val protocol: String,
    val ports: List<String>,
    val minutes: Int,
    val reason: String
)

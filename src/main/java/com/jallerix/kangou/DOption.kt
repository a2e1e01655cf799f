/*
 * Immutable value type pairing a String id and name with a list of network strings.
 */
package com.jallerix.kangou

data class DOption(
    val id: String,
    val name: String,
    val networks: List<String>
)

/*
 * Holds one gate-to-destination mapping with its allowed ports and expiry text.
 */
package com.jallerix.kangou

data class GateDest(val gate: String, val dest: String, val ports: List<Int>, val expires: String)

/*
 * Immutable value type holding two DOption lists, groups and gateways, compared by value.
 */
package com.jallerix.kangou

data class DOptions(
    val groups: List<DOption>,
    val gateways: List<DOption>
)

/*
 * Immutable snapshot of tenant, device and DReq list, where lockdown and quarantine may each be
 * null.
 */
package com.jallerix.kangou

data class DState(
    val tenant: String,
    val deviceName: String,
    val deviceIp: String,
    val external: Boolean,
    val lockdown: Notice?,
    val quarantine: Notice?,
    val requests: List<DReq>,
    val skewSec: Long
)

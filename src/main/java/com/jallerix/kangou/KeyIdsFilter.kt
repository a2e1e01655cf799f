/*
 * Filters stored keys by asking the session about each public line, then gathers the matching IDs.
 */
package com.jallerix.kangou

import io.obnetro.gomobile.connect.FileSession

/**
 * IDs of the stored keys whose public line the session reports as known. Keys whose
 * check fails are skipped.
 */
internal fun matchingKeyIds(keys: List<KeyInfo>, session: FileSession): Set<String> {
    // toSet drops repeated IDs, so two matching keys sharing one id give a single entry.
    return keys.filter {
        runCatching {
            session.hasPublicKey(it.publicLine)
        }.getOrDefault(false)
    }.map { it.id }.toSet()
}

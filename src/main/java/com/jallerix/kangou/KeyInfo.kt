package com.jallerix.kangou

// Public, non-secret metadata of a stored key; the private half lives in Vault (see Keys.kt).
data class KeyInfo(val id: String, val name: String, val publicLine: String, val fingerprint: String)

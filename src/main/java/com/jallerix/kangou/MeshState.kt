/*
 * Connection states, each carrying a Japanese label for display.
 */
package com.jallerix.kangou

enum class MeshState(val label: String) { Idle("未接続"), Connecting("つないでいます"), Connected("接続中"), Disconnecting("切っています"), NoNetwork("回線がありません") }

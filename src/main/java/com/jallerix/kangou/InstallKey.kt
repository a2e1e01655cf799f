package com.jallerix.kangou

import io.obnetro.gomobile.connect.FileSession

/** この端末（アプリ）の公開鍵を接続先に登録する。 */
suspend fun FileSession.installKey(k: KeyInfo) = installPublicKey(k.publicLine)

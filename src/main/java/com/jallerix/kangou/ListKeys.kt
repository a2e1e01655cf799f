package com.jallerix.kangou

import io.obnetro.gomobile.connect.FileSession

/** 接続先に登録された公開鍵の一覧。 */
suspend fun FileSession.listKeys(): String = listPublicKeys()

package com.jallerix.kangou

import io.obnetro.gomobile.connect.FileSession

/** 接続先のホームのパス。 */
suspend fun FileSession.sessionHome(): String = home()

/*
 * Removes a remote public key by fingerprint. The app's own key is deleted only when alsoApp is
 * set and mine is non-null.
 */
package com.jallerix.kangou

import android.content.Context

import io.obnetro.gomobile.connect.FileSession

/** 接続先から公開鍵を1つ取り除く。alsoApp ならアプリの鍵も削除する。 */
internal suspend fun FileSession.removeKey(dlg: Dlg.RemoveKey, ctx: Context) {
    removePublicKey(dlg.key.fingerprint)
    if (dlg.alsoApp && dlg.mine != null) Keys.delete(ctx, dlg.mine.id)
}

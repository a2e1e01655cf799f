/*
 * Turns DeviceApi.options into a Result: any Throwable, cancellation included, becomes a failure
 * instead of propagating.
 */
package com.jallerix.kangou

import android.content.Context

// Kangou のオプションを取得する。
// 戻り値は Result。成功なら取得したオプション、失敗なら発生した例外を包む。
suspend fun loadDeviceOptions(context: Context): Result<DOptions> = try {
    Result.success(DeviceApi.options(context))
} catch (e: Throwable) {
    Result.failure(e)
}

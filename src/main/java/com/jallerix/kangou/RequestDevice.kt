/*
 * Turns DeviceApi.request into a Result, with its returned String on success.
 */
package com.jallerix.kangou

import android.content.Context

// 登録申請
suspend fun requestDevice(context: Context, params: DRequestParams): Result<String> = try {
    Result.success(DeviceApi.request(context, params))
} catch (e: Throwable) {
    Result.failure(e)
}

/*
 * Turns a throwing action into a Result; the action runs on the caller's thread.
 */
package com.jallerix.kangou

// 操作を実行し、結果を Result で返す。
suspend fun runAction(action: () -> Unit): Result<Unit> = try {
    action()
    Result.success(Unit)
} catch (e: Throwable) {
    Result.failure(e)
}

/*
 * Each value is one fixed composable lambda that shows a Japanese text label for a setup form, and
 * it is kept in an object so every read returns the same instance.
 */
package com.jallerix.kangou

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

object SetupLabels {
    /**
     * The RowScope receiver lets this fit row slots such as button content, while the plain field
     * labels take no receiver.
     */
    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text(text = "戻る", color = ai)
    }

    internal val destinationLabel: @Composable () -> Unit = {
        Text(text = "つなぎ先（番地か名前）")
    }

    internal val portLabel: @Composable () -> Unit = {
        Text(text = "口")
    }

    internal val userLabel: @Composable () -> Unit = {
        Text(text = "利用者名")
    }

    internal val passwordLabel: @Composable () -> Unit = {
        Text(text = "パスワード")
    }

    internal val pickKeyFileLabel: @Composable RowScope.() -> Unit = {
        Text(text = "鍵のファイルを選ぶ", fontSize = 13.sp)
    }

    internal val passphraseLabel: @Composable () -> Unit = {
        Text(text = "鍵の合言葉（あれば）")
    }

    /**
     * It is styled larger than the other labels, with mincho and 4 sp letter spacing.
     */
    internal val connectLabel: @Composable RowScope.() -> Unit = {
        Text(text = "つなぐ", fontSize = 18.sp, fontFamily = mincho, letterSpacing = 4.sp)
    }
}

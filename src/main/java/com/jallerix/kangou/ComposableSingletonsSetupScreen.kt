/*
 * Each value is one fixed composable lambda that shows a Japanese text label for a setup form, and
 * it is kept in an object so every read returns the same instance.
 */
package com.jallerix.kangou

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

object ComposableSingletonsSetupScreen {
    /**
     * The RowScope receiver lets this fit row slots such as button content, while the plain field
     * labels take no receiver.
     */
    internal val lambda1794926003: @Composable RowScope.() -> Unit = {
        Text(text = "戻る", color = ai)
    }

    internal val lambda1674491430: @Composable () -> Unit = {
        Text(text = "つなぎ先（番地か名前）")
    }

    internal val lambda1986359938: @Composable () -> Unit = {
        Text(text = "口")
    }

    internal val lambda968738151: @Composable () -> Unit = {
        Text(text = "利用者名")
    }

    internal val lambda1920316410: @Composable () -> Unit = {
        Text(text = "パスワード")
    }

    internal val lambda1182193375: @Composable RowScope.() -> Unit = {
        Text(text = "鍵のファイルを選ぶ", fontSize = 13.sp)
    }

    internal val lambda349538229: @Composable () -> Unit = {
        Text(text = "鍵の合言葉（あれば）")
    }

    /**
     * It is styled larger than the other labels, with mincho and 4 sp letter spacing.
     */
    internal val lambda1863600316: @Composable RowScope.() -> Unit = {
        Text(text = "つなぐ", fontSize = 18.sp, fontFamily = mincho, letterSpacing = 4.sp)
    }
}

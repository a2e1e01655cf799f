/*
 * Holds two reusable RowScope label lambdas, both drawn in kinari, and each read returns the same
 * lambda instance.
 */
package com.jallerix.kangou

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object TerminalLabels {
    internal val endLabel: @Composable RowScope.() -> Unit = {
        Text(text = "終える", color = kinari)
    }

    internal val keyboardLabel: @Composable RowScope.() -> Unit = {
        Text(text = "文字入力", color = kinari)
    }
}

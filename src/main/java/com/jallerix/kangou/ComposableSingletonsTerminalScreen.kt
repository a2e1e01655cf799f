/*
 * Holds two reusable RowScope label lambdas, both drawn in kinari, and each read returns the same
 * lambda instance.
 */
package com.jallerix.kangou

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsTerminalScreen {
    internal val lambda1510100085: @Composable RowScope.() -> Unit = {
        Text(text = "終える", color = kinari)
    }

    internal val lambda1636213100: @Composable RowScope.() -> Unit = {
        Text(text = "文字入力", color = kinari)
    }
}

/*
 * Holds fixed Japanese text labels as composable lambdas, each created once and shared, so callers
 * can pass the same instance instead of building a new lambda on every recomposition. Lambdas with
 * a RowScope receiver match row-style content slots such as a Material 3 Button's content. The
 * plain ones match slots that take a bare composable, such as a text field label.
 */
package com.jallerix.kangou

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Every val is set once, when the object is first used, and the same lambda instance is returned
 * on every read.
 */
internal object Labels {
  val addCompanyLabel: @Composable() (RowScope.() -> Unit) = 
    @Composable { 
      Text(
        "会社を足す",
        color = ai)
    }

  val closeLabel: @Composable() (RowScope.() -> Unit) = 
    @Composable { Text("閉じる",
      color = ai) }

  val cancelLabel: @Composable() (RowScope.() -> Unit) = 
    @Composable { Text("やめる",
      color = ai) }

  /**
   * At 15.sp this label is set larger than the 13.sp small labels further down.
   */
  val backLabel: @Composable() (RowScope.() -> Unit) = 
    @Composable { Text("‹ もどる",
      color = ai,
      fontSize = 15.sp) }

  /**
   * This has no RowScope receiver, so it fits parameters typed as a bare composable.
   */
  val selectCompany: @Composable() () -> Unit = 
    @Composable { Text("会社を選ぶ") }

  val companyNameLabel: @Composable() () -> Unit = 
    @Composable { Text("会社の呼び名（任意）") }

  val registrationKeyLabel: @Composable() () -> Unit = 
    @Composable { Text("登録用の鍵") }

  val signInWithCompanyAccount: @Composable() (RowScope.() -> Unit) = 
    @Composable {
      Text("会社のアカウントで入る",
        fontSize = 16.sp) }

  val connectionDestination: @Composable() () -> Unit = 
    @Composable { Text("接続先") }

  /**
   * This uses the same size, font and spacing as connect below, so switching between the two keeps
   * the text the same size.
   */
  val disconnect: @Composable() (RowScope.() -> Unit) = 
    @Composable {
      Text("切る",
        fontSize = 18.sp,
        fontFamily = mincho,
        letterSpacing = 4.sp)
    }

  val connect: @Composable() (RowScope.() -> Unit) = 
    @Composable {
      Text("つなぐ",
        fontSize = 18.sp,
        fontFamily = mincho,
        letterSpacing = 4.sp)
    }

  /**
   * This takes tsuchi as its color, while the labels around it use ai.
   */
  val deleteLabel: @Composable() (RowScope.() -> Unit) = 
    @Composable { Text("消す",
      color = tsuchi) }

  val cancelDialogLabel: @Composable() (RowScope.() -> Unit) = 
    @Composable { Text("やめる",
      color = ai) }

  val connectSmallLabel: @Composable() (RowScope.() -> Unit) = 
    @Composable {
      Text("つなぐ",
        color = ai,
        fontSize = 13.sp)
    }

  val keyLabel: @Composable() (RowScope.() -> Unit) = 
    @Composable { Text("鍵",
      fontSize = 13.sp) }

  val connectToDeviceOrFile: @Composable() (RowScope.() -> Unit) = 
    @Composable { Text("端末・ファイルにつなぐ") }

  val deviceLabel: @Composable() (RowScope.() -> Unit) = 
    @Composable { Text("端末",
      fontSize = 13.sp) }

  val fileLabel: @Composable() (RowScope.() -> Unit) = 
    @Composable { Text("ファイル",
      fontSize = 13.sp) }

  /**
   * These match deviceLabel and fileLabel in content but are separate instances.
   */
  val deviceLabelInList: @Composable() (RowScope.() -> Unit) = 
    @Composable { Text("端末",
      fontSize = 13.sp) }

  val fileLabelInList: @Composable() (RowScope.() -> Unit) = 
    @Composable { Text("ファイル",
      fontSize = 13.sp) }

  val enterDestinationAndConnect: @Composable() (RowScope.() -> Unit) = 
    @Composable { Text("つなぎ先を入れてつなぐ") }
}

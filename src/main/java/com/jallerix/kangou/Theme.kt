/*
 * The app's palette and its mincho font. ai and tsuchi are also the notification colours, and the
 * res/values colours ai and kinari carry the same values.
 */
package com.jallerix.kangou

import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily

val ai = Color(0xFF24486B)        // 藍: primary
val tsuchi = Color(0xFF9A6B4A)    // 土: warnings, pending
val sumi = Color(0xFF2B2B2B)      // 墨: text, dividers at low alpha
val kinari = Color(0xFFF4EFE4)    // 生成: background
val paper = Color(0xFFFBF8F1)     // 紙: lighter surface
val haido = Color(0xFF7C776F)     // 灰: secondary text

val mincho = FontFamily(Font(R.font.mincho))

/** OutlinedTextField colours in the app's palette. */
@Composable
fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = ai, unfocusedBorderColor = haido,
    focusedLabelColor = ai, unfocusedLabelColor = haido, cursorColor = ai,
    focusedTextColor = sumi, unfocusedTextColor = sumi,
)

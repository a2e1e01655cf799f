/*
 * Shows a terminal screen for one connection request, built from a top bar, a WebView that loads a
 * bundled terminal page, and a row of extra keys. One TermSession is kept for the screen's
 * lifetime. It is handed to the page's JavaScript as "KG" and stored in session.web so the buttons
 * can reach the view. Key buttons send raw bytes through session.send. Leaving the screen by back,
 * by the top-left button or by disposal closes the session, and disposal also destroys the
 * WebView.
 */
package com.jallerix.kangou

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.text.Charsets

/**
 * Same colour as the WebView background set in the factory, so the page area and the surrounding
 * column match.
 */
private val Kuro = Color(0xFF14171A)

@Composable
fun TerminalScreen(req: Request) {
    val context = LocalContext.current
    // remember has no key, so the session is created once and kept across recompositions even if
    // req changes; the application context keeps the session from holding this screen's context.
    val session = remember { TermSession(context.applicationContext, req) }
    // Runs once on leaving composition: the session is closed first, then the WebView it points to
    // is destroyed.
    DisposableEffect(Unit) { onDispose { session.close(); session.web?.destroy() } }
    // Back closes the session, then navigates to Home.
    BackHandler { session.close(); ConnectManager.go(Page.Home) }

    // imePadding shrinks the column while the soft keyboard is open, keeping the accessory row
    // above it.
    Column(Modifier.fillMaxSize().background(Kuro).imePadding()) {
        // 上部バー
        Row(
            Modifier.fillMaxWidth().background(Color(0xFF1F2A36)).padding(horizontal = 8.dp, vertical = 0.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(onClick = { session.close(); ConnectManager.go(Page.Home) }, content = TerminalLabels.endLabel)
            Column(Modifier.weight(1f)) {
                Text("${req.user}@${req.host}", color = kinari, fontSize = 14.sp, fontFamily = FontFamily.Monospace)
                // When req.via is non-empty and the session has not ended, the recording notice
                // replaces the status text; the amber colour stays for via connections even after
                // they end.
                Text(
                    if (req.via.isNotEmpty() && !session.ended) "この接続は記録されます" else session.status,
                    color = if (req.via.isNotEmpty()) Color(0xFFE0B48A) else Color(0xFFB8C4D0),
                    fontSize = 12.sp
                )
            }
            // Does nothing until the WebView factory has set session.web; otherwise it focuses the
            // view and asks the input method to show the keyboard for it.
            TextButton(onClick = {
                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                session.web?.let { it.requestFocus(); imm.showSoftInput(it, 0) }
            }, content = TerminalLabels.keyboardLabel)
        }

        // WebView
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // The factory runs once per view creation, so the settings, the JavaScript bridge and
            // session.web are set a single time.
            AndroidView(
                factory = { c ->
                    WebView(c).apply {
                        setBackgroundColor(Kuro.toArgb())
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = false
                        settings.allowFileAccess = true
                        settings.allowContentAccess = false
                        // With network loads blocked, the page can only use the bundled asset
                        // files.
                        settings.blockNetworkLoads = true
                        settings.setSupportZoom(false)
                        isLongClickable = true
                        isFocusable = true
                        isFocusableInTouchMode = true
                        // An empty WebViewClient keeps navigation inside this WebView instead of
                        // handing URLs to another app.
                        webViewClient = object : WebViewClient() {}
                        // Registered before loadUrl so the "KG" object already exists when the
                        // page first runs.
                        addJavascriptInterface(session, "KG")
                        session.web = this
                        loadUrl("file:///android_asset/term/index.html")
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
        }

        // キーボードアクセサリーバー
        Row(
            Modifier.fillMaxWidth().background(Color(0xFF1F2A36)).padding(horizontal = 2.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // Pairs each label with the text it sends. For example, "↑" sends ESC [ A, which is
            // the bytes 0x1B 0x5B 0x41. Ctrl has no text of its own and only toggles session.ctrl.
            listOf(
                "Esc" to "\u001b",
                "Tab" to "\t",
                "Ctrl" to "",
                "↑" to "\u001b[A",
                "↓" to "\u001b[B",
                "←" to "\u001b[D",
                "→" to "\u001b[C",
                "|" to "|",
                "~" to "~",
                "/" to "/",
                "-" to "-"
            ).forEach { (label, seq) ->
                val isCtrl = label == "Ctrl"
                // weight(1f) gives each of the 11 keys an equal share of the row; the Ctrl key is
                // tinted while session.ctrl is true.
                TextButton(
                    onClick = {
                        if (isCtrl) { session.ctrl = !session.ctrl }
                        else {
                            // Every listed sequence is ASCII, so UTF-8 gives one byte per
                            // character; Esc, for instance, becomes the single byte 0x1B.
                            session.send(seq.toByteArray(Charsets.UTF_8))
                        }
                    },
                    modifier = Modifier.weight(1f).height(40.dp)
                        .background(if (isCtrl && session.ctrl) tsuchi else Color.Transparent, RoundedCornerShape(4.dp)),
                    contentPadding = PaddingValues(0.dp)
                ) {
                    Text(label, color = kinari, fontSize = 14.sp, fontFamily = FontFamily.Monospace)
                }
            }
        }
    }
}

/*
 * One SSH terminal for TerminalScreen. It opens at once on its own thread (Connect.openTerminal,
 * xterm-256color, 80×24, through ConnectManager's scope, known hosts and asker). The page in the
 * WebView calls the @JavascriptInterface methods as "KG"; output and the close message go back to
 * the page with evaluateJavascript on the main thread.
 */
package com.jallerix.kangou

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.obnetro.gomobile.connect.Connect
import io.obnetro.gomobile.connect.Target
import io.obnetro.gomobile.connect.Terminal
import io.obnetro.gomobile.connect.TerminalSink
import java.util.concurrent.Executors
import org.json.JSONObject

class TermSession(private val ctx: Context, private val req: Request) : TerminalSink {
    var web by mutableStateOf<WebView?>(null)
    var ended by mutableStateOf(false)
    var status by mutableStateOf("つないでいます…")
    /** While on, the next single letter sent becomes its control code. */
    var ctrl by mutableStateOf(false)

    private val main = Handler(Looper.getMainLooper())
    private val writer = Executors.newSingleThreadExecutor()
    @Volatile private var term: Terminal? = null
    @Volatile private var closing = false
    /** Output that came before the page said it was ready. */
    private val early = StringBuilder()
    private var pageReady = false

    init {
        Thread({ open() }, "kangou-term").start()
    }

    private fun open() {
        try {
            val scope = ConnectManager.scope() ?: error("KANGOU につながっていません")
            val t = Target()
            t.host = req.host; t.port = req.port.toLong(); t.user = req.user
            t.password = req.password
            t.privateKey = req.privateKey; t.passphrase = req.passphrase
            t.via = req.via
            val opened = Connect.openTerminal(scope, ConnectManager.knownHosts(ctx), t, ConnectManager.asker,
                "xterm-256color", 80, 24, this)
            term = opened
            if (closing) opened.close() else main.post { if (!ended) status = "つながりました" }
        } catch (e: Exception) {
            main.post { ended = true; status = e.message ?: "つなげませんでした" }
        }
    }

    /** Typed text from the page. */
    @JavascriptInterface
    fun input(text: String) = send(text.toByteArray(Charsets.UTF_8))

    /** The page's size in characters; its first call also says the page is ready. */
    @JavascriptInterface
    fun resize(cols: Int, rows: Int) {
        main.post {
            if (!pageReady) { pageReady = true; if (early.isNotEmpty()) js("term.write(" + JSONObject.quote(early.toString()) + ")"); early.clear() }
        }
        val t = term ?: return
        writer.execute { runCatching { t.resize(cols.toLong(), rows.toLong()) } }
    }

    fun send(bytes: ByteArray) {
        var b = bytes
        if (ctrl && b.size == 1 && b[0].toInt().toChar().isLetter()) {
            b = byteArrayOf((b[0].toInt() and 0x1f).toByte())
            ctrl = false
        }
        val t = term ?: return
        writer.execute { runCatching { t.write(b) } }
    }

    override fun output(data: ByteArray) {
        val s = String(data, Charsets.UTF_8)
        main.post { if (pageReady) js("term.write(" + JSONObject.quote(s) + ")") else early.append(s) }
    }

    override fun closed(reason: String) {
        main.post {
            ended = true
            status = reason.ifEmpty { "切れました" }
            js("term.closed(" + JSONObject.quote(status) + ")")
        }
    }

    private fun js(code: String) {
        web?.evaluateJavascript(code, null)
    }

    fun close() {
        closing = true
        ended = true
        val t = term ?: return
        term = null
        writer.execute { runCatching { t.close() } }
    }
}

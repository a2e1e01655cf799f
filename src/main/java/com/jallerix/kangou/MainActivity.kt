/*
 * Hosts the app's Compose UI and makes VPN startup wait for the OS consent dialog. onCreate loads
 * the saved registration and auto-start state into Mesh, routes any notification intent, asks for
 * notification permission on Android 13+, then shows the welcome or home screen based on
 * Mesh.registered. Both screens call requestConnect. It starts KangouVpnService directly when no
 * consent is pending, or opens the consent dialog, whose callback either starts the service or
 * stores a message in Mesh.lastError.
 */
package com.jallerix.kangou

import android.Manifest
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

class MainActivity : ComponentActivity() {

    // OSの「VPN接続を許可しますか？」ダイアログの結果を受ける
    private val vpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r ->
        if (r.resultCode == RESULT_OK) {
            KangouVpnService.start(this)
        } else {
            Mesh.lastError.value = "この端末でつなぐ許可が得られませんでした。"
        }
    }

    // 常駐通知の表示許可（Android 13+）
    private val notifyPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    /// 常駐通知のボタンから開かれた時の振り分け。知らない値なら何もしない。
    private fun handleOpen(i: android.content.Intent?) {
        // The safe call turns a null intent or missing extra into null, which matches no branch.
        when (i?.getStringExtra(EXTRA_OPEN)) {
            "requests" -> ConnectManager.go(Page.Requests)
            "home" -> ConnectManager.go(Page.Home)
        }
        // Clearing the extra means a later handleOpen on this same Intent object does nothing.
        i?.removeExtra(EXTRA_OPEN)
    }

    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // An existing instance receives new intents here instead of in onCreate, so routing must
        // be repeated.
        handleOpen(intent)
    }

    fun requestConnect() {
        // prepare returns a consent Intent when the user has not yet allowed this app's VPN, and
        // null once it has.
        val prepare = VpnService.prepare(this)
        if (prepare != null) {
            vpnPermission.launch(prepare)  // 初回だけOSの許可が出る
        } else {
            KangouVpnService.start(this)   // 許可済みなら即つなぐ
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 保存済みの登録状態と自動起動設定を読み込む
        Mesh.loadRegistered(this)
        Mesh.loadAutoStart(this)
        handleOpen(intent)   // 常駐通知で開かれた時の振り分け

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notifyPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent {
            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = ai, onPrimary = kinari,
                    secondary = tsuchi, background = kinari,
                    onBackground = sumi, surface = paper,
                    onSurface = sumi,
                )
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(kinari)
                        .safeDrawingPadding(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Because registered is collected as state, registering or forgetting switches
                    // screens without restarting the activity.
                    when (Mesh.registered.collectAsState().value) {
                        null -> {}   // 読み込み中
                        false -> WelcomeScreen(onConnect = ::requestConnect)
                        // Leaving stops the VPN and resets the page to Home before the
                        // registration is forgotten. Vault and Keys are cleared only if no account
                        // remains afterwards.
                        true -> RoutedHome(
                            onConnect = ::requestConnect,
                            onDisconnect = { KangouVpnService.stop(this@MainActivity) },
                            onLeaveMesh = {
                                // このつなぎを離れて、このスマホの登録を消す
                                KangouVpnService.stop(this@MainActivity)
                                ConnectManager.go(Page.Home)
                                Mesh.forget(this@MainActivity)
                                // アカウントが全て消えたら保管データと鍵も全て消す
                                if (Mesh.accounts.value.isEmpty()) {
                                    Vault.clear(this@MainActivity)
                                    Keys.clearAll(this@MainActivity)
                                }
                            },
                        )
                    }
                    // どの画面の上にも出るホスト鍵のダイアログ
                    HostKeyDialog()
                }
            }
        }
    }
    /**
     * Intent extra key read by handleOpen. Its recognised values are "requests" and "home".
     */
    companion object { const val EXTRA_OPEN = "open" }
}

/*
 * Mesh holds the app's connection and account state as StateFlows for the UI, and stores the
 * account list and active id as JSON in the "kangou" SharedPreferences. Each account has its own
 * config and state file in filesDir, named with its fileSuffix. platformFiles passes those paths
 * to the mesh library and resolves them from the active account each time. loadRegistered fills
 * the flows, and isRegistered and managementUrl call it lazily when needed. registerBlocking adds
 * an account only after setup-key login has saved its config, and forget removes the active
 * account and moves to the next one.
 */
package com.jallerix.kangou

import android.content.Context
import android.os.Build
import android.util.Log
import io.obnetro.gomobile.android.Android
import io.obnetro.gomobile.android.ErrListener
import io.obnetro.gomobile.android.PlatformFiles
import java.io.File
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/** Singleton mesh controller: owns the UI state and the registered accounts. */
object Mesh {
    /**
     * Single preferences file that holds accounts, active, autostart and the legacy registered and
     * url keys.
     */
    private const val PREFS = "kangou"
    private const val TAG = "Kangou"
    const val DEFAULT_URL = "https://mesh.example:443"

    val state = MutableStateFlow(MeshState.Idle)
    val myIp = MutableStateFlow("")
    val peers = MutableStateFlow<List<PeerRow>>(emptyList())
    val lastError = MutableStateFlow("")
    val scopeCidrs = MutableStateFlow("")
    val searchDomain = MutableStateFlow("")

    // 登録済み(configurationFilePath が存在)かを保持。null=未判定。
    private val _registered = MutableStateFlow<Boolean?>(null)
    val registered: StateFlow<Boolean?> = _registered

    val accounts = MutableStateFlow<List<Account>>(emptyList())   // 登録済みアカウント一覧
    val activeId = MutableStateFlow<String>("")                   // 表示中アカウントID
    val device = MutableStateFlow<DState?>(null)                  // デバイス状態

    /**
     * Returns null when activeId is "" or names no listed account.
     */
    fun active(): Account? = accounts.value.firstOrNull { it.id == activeId.value }
    private fun configFileFor(ctx: Context, a: Account) = File(ctx.filesDir, "obnetro${a.fileSuffix}.cfg")
    /**
     * With no active account, this falls back to a "default" account at DEFAULT_URL, so a path
     * exists even before registration.
     */
    fun configFile(ctx: Context): File = configFileFor(ctx, active() ?: Account("default", "", DEFAULT_URL))
    fun stateFile(ctx: Context): File = File(ctx.filesDir, "state${(active() ?: Account("default", "", DEFAULT_URL)).fileSuffix}.json")

    /**
     * The paths are recomputed on every call, so after setActive the library reads the newly
     * active account's files.
     */
    fun platformFiles(ctx: Context): PlatformFiles = object : PlatformFiles {
        override fun configurationFilePath() = configFile(ctx).absolutePath
        override fun stateFilePath() = stateFile(ctx).absolutePath
        override fun cacheDir() = ctx.cacheDir.absolutePath
    }

    /**
     * Spaces become hyphens, so "Pixel 7" gives "Pixel-7", and a null MODEL gives "android".
     */
    fun deviceName(): String = (Build.MODEL ?: "android").replace(' ', '-')

    /** 保存済みアカウント一覧と current を読む。旧1サーバ構成からは既存configを無損失で移行。 */
    fun loadRegistered(ctx: Context) {
        // The flag is set before parsing, so loadAccountsOnly never triggers a second load.
        loaded = true
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val list = mutableListOf<Account>()
        val json = p.getString("accounts", null)
        if (json != null) {
            val arr = JSONArray(json)
            // name is optional and becomes "" when missing, while a missing id or url makes
            // getString throw.
            for (i in 0 until arr.length()) arr.getJSONObject(i).let { list.add(Account(it.getString("id"), it.optString("name"), it.getString("url"))) }
        } else if (p.getBoolean("registered", false) && File(ctx.filesDir, "obnetro.cfg").exists()) {
            // 旧形式マイグレーション: 既存のobnetro.cfgをアカウントに包むだけ
            list.add(Account("default", "", p.getString("url", DEFAULT_URL) ?: DEFAULT_URL))
            // Saving the wrapped account means later loads take the JSON branch instead of
            // migrating again.
            saveAccounts(ctx, list, "default")
        }
        accounts.value = list
        val cur = p.getString("active", null)
        // The stored active id is kept only if it is still listed; otherwise the first account is
        // used, or "" for an empty list.
        activeId.value = if (cur != null && list.any { it.id == cur }) cur else (list.firstOrNull()?.id ?: "")
        // An account counts as registered only if its config file exists; with no account the
        // value is false.
        _registered.value = active()?.let { configFileFor(ctx, it).exists() } ?: false
    }
    private fun saveAccounts(ctx: Context, list: List<Account>, active: String) {
        val arr = JSONArray()
        for (a in list) arr.put(JSONObject().put("id", a.id).put("name", a.name).put("url", a.url))
        // The list and the active id are written in one edit, and apply() commits asynchronously.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("accounts", arr.toString()).putString("active", active).apply()
    }
    @Volatile private var loaded = false
    fun isRegistered(ctx: Context): Boolean {
        // Accounts are loaded lazily, and only when the in-memory list is empty.
        if (accounts.value.isEmpty()) loadAccountsOnly(ctx)
        val a = active() ?: return false
        return configFileFor(ctx, a).exists()
    }
    private fun loadAccountsOnly(ctx: Context) { if (!loaded) loadRegistered(ctx) }

    /** アカウント切替。 */
    fun setActive(ctx: Context, id: String) {
        // Unknown ids are ignored, so neither activeId nor prefs change.
        if (accounts.value.none { it.id == id }) return
        activeId.value = id
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("active", id).apply()
        // 古いアカウントの表示状態をクリア
        myIp.value = ""; peers.value = emptyList(); device.value = null; lastError.value = ""
    }
    fun rename(ctx: Context, id: String, name: String) {
        // An unknown id leaves the list unchanged, but it is still saved.
        accounts.value = accounts.value.map { if (it.id == id) it.copy(name = name) else it }
        saveAccounts(ctx, accounts.value, activeId.value)
    }
    /** 新アカウントID(短いランダム)。一覧が空なら "default"。 */
    fun newAccountId(): String {
        // The first account gets "default", the same id that the legacy migration uses.
        if (accounts.value.isEmpty()) return "default"
        // This takes the first 8 hex characters of a random UUID, giving something like
        // "3f2a9c1b".
        return UUID.randomUUID().toString().replace("-", "").take(8)
    }

    /** アプリ起動時に自動接続するか。既定オン。 */
    val autoStart = MutableStateFlow<Boolean>(true)
    fun loadAutoStart(ctx: Context): Boolean {
        // Defaults to true when the key is absent.
        autoStart.value = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("autostart", true)
        return autoStart.value
    }
    fun setAutoStart(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("autostart", on).apply()
        autoStart.value = on
    }

    /**
     * The pending key, URL and name live only in memory and are lost when the process ends.
     */
    @Volatile private var pendingKey: String? = null
    fun managementUrl(ctx: Context): String {
        if (accounts.value.isEmpty()) loadAccountsOnly(ctx)
        // Falls back to DEFAULT_URL when there is no active account.
        return active()?.url ?: DEFAULT_URL
    }
    fun getPendingKey(): String? = pendingKey
    fun setPendingKey(v: String?) { pendingKey = v }

    // 登録先サーバURLと表示名。未指定ならDEFAULT。
    @Volatile private var pendingUrl: String = DEFAULT_URL
    fun getPendingUrl(): String = pendingUrl
    fun setPendingUrl(v: String) { pendingUrl = v }
    @Volatile private var pendingName: String = ""
    fun getPendingName(): String = pendingName
    fun setPendingName(v: String) { pendingName = v }

    val registering = MutableStateFlow(false)
    val registerError = MutableStateFlow("")

    /** Enroll(登録)。Setup key で登録し、成功したらアカウントを追加して表示中にする。 */
    fun registerBlocking(ctx: Context, url: String, setupKey: String): Boolean {
        // The application context keeps preferences and filesDir independent of any activity.
        val app = ctx.applicationContext
        // The id must be fixed before login, because the config file path is derived from the
        // account.
        val newId = newAccountId()
        // id/name/url を先に確定（ファイル名がここに依存）
        val acc = Account(newId, pendingName.trim(), url)
        val f = configFileFor(app, acc)
        return try {
            val auth = Android.newAuth(f.absolutePath, url, null)
            // The latch turns the callback into a blocking wait, and ok is set only by onSuccess.
            val latch = CountDownLatch(1); var ok = false
            auth.loginWithSetupKeyAndSaveConfig(object : ErrListener {
                override fun onSuccess() { ok = true; latch.countDown() }
                override fun onError(e: Exception?) { Log.w(TAG, "register failed: ${e?.message}"); latch.countDown() }
            }, setupKey.trim(), deviceName())
            // Returns after success, error or 90 seconds, and on timeout ok stays false, so the
            // config file is deleted.
            latch.await(90, TimeUnit.SECONDS)
            if (ok) {
                // The account is appended and made active only after a successful login.
                val list = accounts.value + acc
                saveAccounts(app, list, newId)
                accounts.value = list; activeId.value = newId
                // The legacy registered flag is also set.
                app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("registered", true).apply()
                _registered.value = true; pendingName = ""; Log.i(TAG, "registered")
            } else f.delete()
            ok
        } catch (e: Exception) { Log.w(TAG, "register failed: ${e.message}"); f.delete(); false }
    }

    /** 登録解除: 表示中アカウントの config/state を削除し、一覧から外す。 */
    fun forget(ctx: Context) {
        active()?.let { a ->
            configFileFor(ctx, a).delete()
            // This uses the same name that stateFile builds for the active account.
            File(ctx.filesDir, "state${a.fileSuffix}.json").delete()
        }
        // Uses activeId, so if nothing was active the list keeps all its accounts.
        val rest = accounts.value.filter { it.id != activeId.value }
        accounts.value = rest
        myIp.value = ""; peers.value = emptyList(); device.value = null
        if (rest.isEmpty()) {
            // When no accounts remain, all preferences are cleared, autostart included.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
            activeId.value = ""; _registered.value = false
        } else {
            // The first remaining account becomes active and is saved with the shortened list.
            activeId.value = rest.first().id
            saveAccounts(ctx, rest, activeId.value)   // 残りを永続化
            _registered.value = true
        }
    }
}

/*
 * Ties the screens to the connect library: the page shown, the connection the Setup screen hands to
 * Terminal and Files, the recent connections (private prefs), the mesh scope, the known-hosts file,
 * the host-key question that HostKeyDialog answers, and the gates' grants that Home lists.
 */
package com.jallerix.kangou

import android.content.Context
import android.util.Log
import io.obnetro.gomobile.connect.Connect
import io.obnetro.gomobile.connect.FileSession
import io.obnetro.gomobile.connect.HostKeyAsker
import io.obnetro.gomobile.connect.KnownHosts
import io.obnetro.gomobile.connect.Scope
import java.io.File
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

object ConnectManager {
    private const val PREFS = "kangou-connect"
    private const val MAX_RECENTS = 8

    private val _page = MutableStateFlow(Page.Home)
    val page: StateFlow<Page> = _page
    fun go(p: Page) { _page.value = p }

    /** What Terminal and Files open; set by the Setup screen. */
    @Volatile var request: Request? = null

    /** What the Setup form starts from when opened from a peer, a gate row or a recent. */
    @Volatile var draft: Recent? = null
    fun openSetup(r: Recent?) { draft = r; go(Page.Setup) }

    @Volatile var liveSftp: FileSession? = null
        private set
    fun setLiveSftp(s: FileSession?) { liveSftp = s }

    /** The mesh's addresses and zone while connected, else null. */
    fun scope(): Scope? =
        if (Mesh.state.value == MeshState.Connected) Connect.newScope(Mesh.scopeCidrs.value, Mesh.searchDomain.value) else null

    private var known: KnownHosts? = null
    @Synchronized
    fun knownHosts(ctx: Context): KnownHosts =
        known ?: Connect.newKnownHosts(File(ctx.filesDir, "known_hosts").absolutePath).also { known = it }

    // ---- recent connections ----

    val recents = MutableStateFlow<List<Recent>>(emptyList())

    fun loadRecents(ctx: Context) {
        val a = JSONArray(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("recents", "[]"))
        recents.value = (0 until a.length()).mapNotNull { i ->
            val o = a.getJSONObject(i)
            runCatching { Recent(Kind.valueOf(o.getString("kind")), o.getString("host"), o.getInt("port"), o.optString("user"), o.optString("via")) }.getOrNull()
        }
    }

    /** Newest first, without repeats. */
    fun addRecent(ctx: Context, r: Recent) {
        val list = (listOf(r) + recents.value.filter { it != r }).take(MAX_RECENTS)
        recents.value = list
        val a = JSONArray()
        list.forEach { a.put(JSONObject().put("kind", it.kind.name).put("host", it.host).put("port", it.port).put("user", it.user).put("via", it.via)) }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("recents", a.toString()).apply()
    }

    // ---- host keys ----

    /** The host key waiting for HostKeyDialog; null when none. */
    val hostKeyPrompt = MutableStateFlow<HostKeyPrompt?>(null)
    /** Fingerprints accepted so far, by host, so a changed key can show the one before. */
    private val accepted = HashMap<String, String>()

    /** Asked from the library's thread; blocks until the dialog answers. */
    val asker = HostKeyAsker { host, _, fingerprint ->
        val p = HostKeyPrompt(host, fingerprint, synchronized(accepted) { accepted[host] }.orEmpty(), CompletableFuture())
        hostKeyPrompt.value = p
        val yes = try { p.answer.get() } finally { hostKeyPrompt.compareAndSet(p, null) }
        if (yes) synchronized(accepted) { accepted[host] = fingerprint }
        yes
    }

    // ---- gates ----

    /** What each gate grants this phone, for Home. */
    val gates = MutableStateFlow<List<GateDest>>(emptyList())

    /** Off the main thread: which peers are gates, then what each of them grants. */
    fun refreshGates(ctx: Context, peerIps: List<String>) {
        val app = ctx.applicationContext
        Thread({
            try {
                val sc = scope() ?: return@Thread
                val kh = knownHosts(app)
                val found = Connect.findGates(sc, kh, peerIps.joinToString(","), asker).orEmpty()
                gates.value = found.split(",").filter { it.isNotBlank() }.flatMap { gate ->
                    val a = JSONArray(Connect.gateGrants(sc, kh, gate, asker))
                    (0 until a.length()).map { i ->
                        val o = a.getJSONObject(i)
                        val ports = o.optJSONArray("ports")
                        GateDest(gate, o.getString("dest"), (0 until (ports?.length() ?: 0)).map { ports!!.getInt(it) }, o.optString("expires_at"))
                    }
                }
            } catch (e: Exception) {
                Log.w("Kangou", "gates: ${e.message}")
            }
        }, "kangou-gates").start()
    }
}

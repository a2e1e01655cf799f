/*
 * Turns device-authenticated management calls into typed operations on access requests, and turns
 * successive status snapshots into user notifications. status, options, request, cancel and finish
 * each send one action through call and parse the JSON reply. cancel and finish also record the id
 * in selfEnded, so diff stays silent about endings this device caused itself. parseState measures
 * clock skew against the server's "now", and remainingSec adds it to local time. Callers of diff
 * must pass the previous snapshot and keep one warned set across calls, so each expiry warning
 * fires only once.
 */
package com.jallerix.kangou

import android.content.Context

import io.obnetro.gomobile.connect.Connect

import java.time.Instant
import java.util.Collections
import java.util.HashMap
import java.util.HashSet

import org.json.JSONArray
import org.json.JSONObject

// ここがやるのは JSON の読み書きだけ。HTTP は管理面の deviceCall に一本化され、
// 通信と認証は Connect.* がこの端末の鍵で負う。
object DeviceApi {
    /**
     * Channel numbers stored in each DNotification: CH_ALERT for lockdown and quarantine changes,
     * CH_REQUEST for per-request milestones and expiry warnings.
     */
    const val CH_ALERT = 2
    const val CH_REQUEST = 1
    /**
     * diff warns once when an approved request has between 1 and 300 seconds left; the warning
     * text says five minutes, so change both together.
     */
    private const val WARN_SEC = 300L

    /**
     * Ids of requests this device cancelled or finished; it is a synchronized set, and diff reads
     * it to skip status-change notices for those ids.
     */
    val selfEnded: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())

    /**
     * Returns the raw reply text; the private key is re-read from the config file path on every
     * call.
     */
    fun call(ctx: Context, action: String, body: String = ""): String {
        return Connect.deviceCall(
            Mesh.managementUrl(ctx),
            Connect.privateKeyFromConfig(Mesh.configFile(ctx).absolutePath),
            action, body,
        )
    }

    fun status(ctx: Context): DState = parseState(call(ctx, "status"))

    fun options(ctx: Context): DOptions {
        val j = JSONObject(call(ctx, "options"))
        // Reads one array of {ID, Name, Networks} objects; a missing key gives an empty list
        // instead of an error.
        fun list(k: String): List<DOption> {
            val a = j.optJSONArray(k) ?: return emptyList()
            return (0 until a.length()).map {
                val o = a.getJSONObject(it)
                DOption(o.optString("ID"), o.optString("Name"), strings(o.optJSONArray("Networks")))
            }
        }
        return DOptions(list("groups"), list("gateways"))
    }

    fun request(ctx: Context, p: DRequestParams): String {
        val b = JSONObject()
            .put("mode", p.mode).put("protocol", p.protocol)
            .put("ports", JSONArray(p.ports)).put("minutes", p.minutes)
            .put("reason", p.reason.trim())
        // A non-empty gatewayId selects the gateway form (gateway_id plus trimmed dest_addr);
        // otherwise only dest_group is sent, never both.
        if (p.gatewayId.isNotEmpty()) {
            b.put("gateway_id", p.gatewayId).put("dest_addr", p.destAddr.trim())
        } else {
            b.put("dest_group", p.destGroup)
        }
        // Returns the server-assigned id, or an empty string when the reply has no "id".
        return JSONObject(call(ctx, "request", b.toString())).optString("id")
    }

    fun cancel(ctx: Context, id: String) {
        call(ctx, "cancel", JSONObject().put("id", id).toString())
        // The id is recorded only after call returns, so if call throws, diff will still announce
        // the change.
        selfEnded.add(id)
    }

    fun finish(ctx: Context, id: String) {
        call(ctx, "finish", JSONObject().put("id", id).toString())
        selfEnded.add(id)
    }

    // ── 純粋部分 ──────────────────────────────────────────

    private fun strings(a: JSONArray?): List<String> =
        if (a == null) emptyList() else (0 until a.length()).map { a.optString(it) }

    private fun notice(o: JSONObject?): Notice? =
        if (o == null) null else Notice(o.optString("at"), o.optString("reason"))

    /**
     * Empty or non-ISO-8601 text maps to 0, which later code reads as "no value": remainingSec
     * returns 0 and parseState leaves skew at 0.
     */
    private fun epoch(s: String): Long = try { Instant.parse(s).epochSecond } catch (_: Exception) { 0L }

    /**
     * A missing device object yields an empty name and ip and external false; a missing requests
     * array yields no requests.
     */
    fun parseState(body: String, nowSec: Long = System.currentTimeMillis() / 1000): DState {
        val j = JSONObject(body)
        val dv = j.optJSONObject("device")
        val arr = j.optJSONArray("requests")
        val reqs = if (arr == null) emptyList() else (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            DReq(
                o.optString("id"), o.optString("status"), o.optString("dest"),
                o.optString("mode"), o.optString("protocol"), strings(o.optJSONArray("ports")),
                o.optInt("minutes"), o.optString("reason"),
                epoch(o.optString("expires_at")), o.optString("created_at"),
            )
        }
        // Skew is server time minus local time: server now 1000 and local 990 give skewSec 10.
        val serverNow = epoch(j.optString("now"))
        return DState(
            tenant = j.optString("tenant"),
            deviceName = dv?.optString("name") ?: "",
            deviceIp = dv?.optString("ip") ?: "",
            external = dv?.optBoolean("external") ?: false,
            lockdown = notice(j.optJSONObject("lockdown")),
            quarantine = notice(j.optJSONObject("quarantine")),
            requests = reqs,
            skewSec = if (serverNow > 0) serverNow - nowSec else 0,
        )
    }

    /**
     * Example: expiresUnix 1300, nowSec 1000, skew 10 give 290 seconds; an expiry of 0 gives 0,
     * which remainingText shows as expired.
     */
    fun remainingSec(q: DReq, skewSec: Long, nowSec: Long = System.currentTimeMillis() / 1000): Long =
        if (q.expiresUnix == 0L) 0 else q.expiresUnix - (nowSec + skewSec)

    fun remainingText(sec: Long): String {
        if (sec <= 0) return "期限切れ"
        // Rounds up to whole minutes: 1 s shows 1 minute and 61 s shows 2. 3600 s gives 60 minutes
        // and takes the hour branch. In the day range minutes are dropped: 90000 s gives 1500
        // minutes, which is 1 day 1 hour.
        val min = ((sec + 59) / 60).toInt()
        if (min < 60) return "残り $min 分"
        if (min < 24 * 60) {
            val h = min / 60; val m = min % 60
            return if (m == 0) "残り $h 時間" else "残り $h 時間 $m 分"
        }
        val d = min / (24 * 60); val h = (min % (24 * 60)) / 60
        return if (h == 0) "残り $d 日" else "残り $d 日 $h 時間"
    }

    /**
     * Unknown statuses are shown verbatim.
     */
    fun statusLabel(q: DReq, skewSec: Long): String = when (q.status) {
        "pending" -> "承認待ち"
        "approved" -> "許可中（" + remainingText(remainingSec(q, skewSec)) + "）"
        "denied" -> "許可されませんでした"
        "cancelled" -> "取り下げました"
        "expired" -> "期限切れ"
        "revoked" -> "取り消されました"
        else -> q.status
    }

    // 前回スナップショットとの差 → 通知するもの。
    fun diff(prev: DState?, cur: DState, warned: MutableSet<String>,
             nowSec: Long = System.currentTimeMillis() / 1000): List<DNotification> {
        val notes = ArrayList<DNotification>()
        fun add(id: String, ch: Int, title: String, text: String) {
            notes.add(DNotification(id, ch, title, text))
        }
        fun reasonLine(n: Notice?): String =
            if (n == null || n.reason.isBlank()) "" else "理由：" + n.reason.trim()
        fun join(vararg parts: String): String = parts.filter { it.isNotBlank() }.joinToString("\n")

        // With no previous snapshot nothing is announced, not even an active lockdown; start and
        // lift notices share one id per kind.
        if (prev != null) {
            // ロックダウン・隔離 —— 文言に故障ではないことまで添え、解かれたときも告げる。
            if (prev.lockdown == null && cur.lockdown != null)
                add("kangou-lockdown", CH_ALERT, "会社全体が遮断されました",
                    join("ほかの端末とはつながりません。故障ではありません。", reasonLine(cur.lockdown)))
            else if (prev.lockdown != null && cur.lockdown == null)
                add("kangou-lockdown", CH_ALERT, "会社全体の遮断が解かれました",
                    "ふたたびつながります。")
            if (prev.quarantine == null && cur.quarantine != null)
                add("kangou-quarantine", CH_ALERT, "この端末は隔離されました",
                    join("ほかの端末とはつながりません。故障ではありません。", reasonLine(cur.quarantine)))
            else if (prev.quarantine != null && cur.quarantine == null)
                add("kangou-quarantine", CH_ALERT, "この端末の隔離が解かれました",
                    "ふたたびつながります。")
        }

        // 申請ごとの節目 — 前回に無ければ pending からの遷移。
        val prevMap = HashMap<String, String>()
        prev?.requests?.forEach { prevMap[it.id] = it.status }
        for (item in cur.requests) {
            val old = prevMap[item.id]
            val hadBefore = prev != null && old != null
            // A request missing from prev counts as changed, but only "approved" then fires;
            // denied, expired and revoked need a known old status. The first snapshot never fires,
            // and ids in selfEnded are skipped.
            if (prev != null && (!hadBefore || old != item.status) && item.id !in selfEnded) {
                when (item.status) {
                    "approved" -> if (!hadBefore || old == "pending")
                        add("kangou-req-${item.id}", CH_REQUEST, "接続が許可されました",
                            join(item.dest, remainingText(remainingSec(item, cur.skewSec, nowSec))))
                    "denied" -> if (old == "pending")
                        add("kangou-req-${item.id}", CH_REQUEST, "接続の申請は許可されませんでした",
                            item.dest)
                    "expired" -> if (old == "approved")
                        add("kangou-req-${item.id}", CH_REQUEST, "許可の期限が切れました",
                            join(item.dest, "つなぎ直すには、もう一度申請してください。"))
                    "revoked" -> if (old == "approved" || old == "pending")
                        add("kangou-req-${item.id}", CH_REQUEST, "許可が取り消されました", item.dest)
                }
            }
            // 期限が近い —— 一度だけ。
            if (item.status == "approved" && item.id !in warned) {
                val rem = remainingSec(item, cur.skewSec, nowSec)
                if (rem in 1..WARN_SEC) {
                    warned.add(item.id)
                    add("kangou-warn-${item.id}", CH_REQUEST, "あと 5 分で許可の期限が切れます", item.dest)
                }
            }
        }
        return notes
    }
}

/*
 * Unit tests for DeviceApi's pure helpers: parsing device state with clock skew, remaining-time
 * arithmetic and its text, and diff, which turns two state snapshots into notices. The req and
 * state helpers build DReq and DState values with only the fields these tests vary; the rest is
 * fixed filler.
 */
package com.jallerix.kangou

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceApiTest {
    private fun req(id: String, status: String, expires: Long = 0) = DReq(id, status, "db", "direct", "tcp", emptyList(), 30, "", expires, "")
    private fun state(vararg r: DReq, lockdown: Notice? = null, quarantine: Notice? = null) =
        DState("t", "", "", false, lockdown, quarantine, r.toList(), 0)

    @Test
    fun parseStateMeasuresTheSkewAndRemainingTimeUsesIt() {
        val s = DeviceApi.parseState(
            """{"now":"1970-01-01T00:16:40Z","quarantine":{"reason":"x"},"requests":[{"id":"r1","status":"approved","ports":["22"],"expires_at":"1970-01-01T00:21:40Z"}]}""",
            nowSec = 990,
        )
        // The server's now is 1000 s and the phone passes 990, so the skew is 10.
        assertEquals(10L, s.skewSec)
        assertEquals(null, s.lockdown)
        assertEquals("x", s.quarantine!!.reason)
        // The grant expires at 1300; at phone time 1000 plus the skew of 10 that leaves 1300 −
        // 1010 = 290 s.
        assertEquals(290L, DeviceApi.remainingSec(s.requests[0], s.skewSec, 1000))
        // An unparsable now gives a skew of 0, and a request with expiry 0 has 0 remaining.
        assertEquals(0L, DeviceApi.parseState("""{"now":"bad"}""", 990).skewSec)
        assertEquals(0L, DeviceApi.remainingSec(req("x", "approved"), 10, 1000))
    }

    @Test
    fun remainingTextRoundsUpToMinutesHoursAndDays() {
        // Partial units round up: 1 s gives 1 minute, 61 s gives 2 minutes, 3660 s gives 1 hour 1
        // minute, and 90000 s gives 1 day 1 hour; 0 gives the first label.
        assertEquals(listOf("期限切れ", "残り 1 分", "残り 2 分", "残り 1 時間", "残り 1 時間 1 分", "残り 1 日 1 時間", "残り 2 日"),
            listOf(0L, 1L, 61L, 3600L, 3660L, 90000L, 172800L).map { DeviceApi.remainingText(it) })
    }

    @Test
    fun diffAnnouncesTransitionsButNotTheFirstSnapshotOrSelfEndedOnes() {
        val warned = HashSet<String>()
        // With no previous snapshot, nothing goes out on the alert channel, even though a lockdown
        // and an approval are present.
        assertTrue(DeviceApi.diff(null, state(req("a", "approved", 10_000), lockdown = Notice("", "")), warned, 1000).none { it.channel == DeviceApi.CH_ALERT })
        val prev = state(req("a", "pending"), req("b", "approved", 10_000), req("c", "pending"), req("d", "pending"))
        // selfEnded lives on DeviceApi, not in this test, so marking d here suppresses d's
        // revocation notice; d is absent from the expected list.
        DeviceApi.selfEnded.add("d")
        val cur = state(req("a", "approved", 10_000), req("b", "revoked"), req("c", "denied"), req("d", "revoked"), req("e", "approved", 10_000),
            lockdown = Notice("", "点検"))
        val titles = DeviceApi.diff(prev, cur, warned, 1000).map { it.id to it.title }
        // The lockdown notice comes first, then requests in snapshot order; e, missing before, is
        // announced as a new approval.
        assertEquals(listOf(
            "kangou-lockdown" to "会社全体が遮断されました",
            "kangou-req-a" to "接続が許可されました",
            "kangou-req-b" to "許可が取り消されました",
            "kangou-req-c" to "接続の申請は許可されませんでした",
            "kangou-req-e" to "接続が許可されました",
        ), titles)
        // Clearing the lockdown and moving a to expired yields a lift notice then an expiry
        // notice; requests missing from the new snapshot produce nothing.
        val lifted = DeviceApi.diff(cur, state(req("a", "expired")), warned, 1000).map { it.title }
        assertEquals(listOf("会社全体の遮断が解かれました", "許可の期限が切れました"), lifted)
    }

    @Test
    fun theExpiryWarningFiresOnceInTheLastFiveMinutes() {
        val warned = HashSet<String>()
        val s = state(req("a", "approved", 1200))
        // An expiry of 1200 at time 1000 leaves 200 s, inside the last 300 s, so one warning
        // fires; warned remembers it, and at 1100 nothing repeats.
        assertEquals(listOf("あと 5 分で許可の期限が切れます"), DeviceApi.diff(s, s, warned, 1000).map { it.title })
        assertTrue(DeviceApi.diff(s, s, warned, 1100).isEmpty())
        // An expiry of 2000 at time 1000 leaves 1000 s, outside the window, so no kangou-warn
        // notice appears.
        assertTrue(DeviceApi.diff(s, state(req("b", "approved", 2000)), HashSet(), 1000).none { it.id.startsWith("kangou-warn") })
    }
}

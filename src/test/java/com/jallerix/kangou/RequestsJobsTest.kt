/*
 * Exercises access requests through the UI against MgmtServer: filing them, the home screen's
 * counts, withdrawing and ending them, and how the administrator's approve, lockdown, quarantine
 * and lift actions are notified and shown. Each test starts registered and connected. Requests are
 * filed either directly through DeviceApi or through the request form, and Fixture.admin plays the
 * administrator. poll() asks the service for fresh device state before waiting, so changes appear
 * without waiting for the periodic refresh.
 */
package com.jallerix.kangou

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import kangou.stubs.MgmtServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RequestsJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var server: MgmtServer
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Before fun up() {
        Fixture.reset(); server = Fixture.server()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Fixture.register(rule, server.url())
        Fixture.connected(rule)
    }
    @After fun down() { Fixture.reset(); server.stop() }

    private fun poll(cond: () -> Boolean) {
        KangouVpnService.pokeDevice()
        Fixture.waitFor(rule, cond = cond)
    }

    /**
     * Files a direct TCP request to "dev" on port 22 with a duration value of 30 and the given
     * reason, and returns the new request's id for later admin calls.
     */
    private fun file(reason: String) = DeviceApi.request(app, DRequestParams("dev", "", "", "direct", "tcp", listOf("22"), 30, reason))

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Finds a posted notification by its title extra (Notification.EXTRA_TITLE), or gives null if
     * there is none.
     */
    private fun notified(title: String) =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .firstOrNull { it.extras.getCharSequence("android.title") == title }

    @Test
    fun homeCountsPendingAndApprovedRequestsAndOpensTheRequestsScreen() {
        // Two requests are filed and one of them approved, so the home count should read one
        // pending and one approved.
        file("a"); val id = file("b")
        Fixture.admin(server, "approve?id=$id")
        // Waits until the device state knows both requests before the counts are checked.
        poll { Mesh.device.value?.requests?.size == 2 }
        rule.onNodeWithText("承認待ち 1 件・許可中 1 件").assertExists()
        click("申請画面へ")
        rule.onNodeWithText("自分の申請").assertExists()
    }

    @Test
    fun filingARequestForAGroupShowsItPending() {
        poll { Mesh.device.value != null }
        click("申請画面へ")
        click("新しく申請する")
        // The form's group targets come from the server, so this waits for the group option. The
        // filing button stays disabled until a reason is typed.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("グループ　開発サーバ").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("申請する").assertIsNotEnabled()
        Fixture.type(rule, "理由（何をするか。管理者が見ます）", "障害調査")
        rule.onNodeWithText("申請する").assertIsEnabled()
        click("申請する")
        // Waits for the new request and the confirmation message together.
        poll { Mesh.device.value?.requests?.size == 1 && rule.onAllNodesWithText("申請しました。承認されるとお知らせします。").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("承認待ち").assertExists()
        rule.onNodeWithText("開発サーバ").assertExists()
    }

    @Test
    fun aGatewayRequestTakesTheAddressAndRoutingMode() {
        poll { Mesh.device.value != null }
        click("申請画面へ")
        click("新しく申請する")
        // Waits for at least two selectable target options and picks the second, which brings up
        // the address field for a gateway target.
        rule.waitUntil(10_000) { rule.onAllNodes(isSelectable()).fetchSemanticsNodes().size >= 2 }
        rule.onAllNodes(isSelectable())[1].performClick()
        Fixture.type(rule, "開くアドレス（例: https://intranet:8443/）", "127.0.0.1")
        // Choosing the SSH mode brings up the port field.
        click("SSH（記録つき）")
        rule.onNode(hasText("口（空なら 22）")).assertExists()
        Fixture.type(rule, "理由（何をするか。管理者が見ます）", "保守")
        click("申請する")
        poll { Mesh.device.value?.requests?.size == 1 }
        val r = Mesh.device.value!!.requests[0]
        // The typed address and chosen mode are sent as dest and mode, with protocol tcp.
        assertEquals(listOf("127.0.0.1", "ssh", "tcp"), listOf(r.dest, r.mode, r.protocol))
    }

    @Test
    fun withdrawingAPendingRequest() {
        file("a")
        poll { Mesh.device.value?.requests?.size == 1 }
        click("申請画面へ")
        // Tapping a pending entry withdraws it at once, with no confirmation step, unlike ending
        // an approved one.
        click("申請中")
        Fixture.waitFor(rule) { Mesh.device.value?.requests?.get(0)?.status == "cancelled" && rule.onAllNodesWithText("取り下げました。").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("取り下げました").assertExists()
    }

    @Test
    fun endingAnApprovedRequestAsksFirst() {
        Fixture.admin(server, "approve?id=" + file("a"))
        poll { Mesh.device.value?.requests?.get(0)?.status == "approved" }
        click("申請画面へ")
        click("許可中")
        rule.onNodeWithText("許可を終わらせますか").assertExists()
        rule.onNodeWithText("終わらせる").performClick()
        // Ending an approved request changes its status to expired.
        poll { Mesh.device.value?.requests?.get(0)?.status == "expired" && rule.onAllNodesWithText("許可を終えました。").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theAdministratorsChangesAreNotifiedShownAndOpenTheRightScreen() {
        val id = file("a")
        poll { Mesh.device.value?.requests?.size == 1 }
        Fixture.admin(server, "approve?id=$id")
        poll { notified("接続が許可されました") != null }
        // Opening the approval notification leads to the Requests page.
        notified("接続が許可されました")!!.contentIntent.send()
        Fixture.waitFor(rule) { ConnectManager.page.value == Page.Requests }
        // The lockdown reason is sent percent-encoded and must appear decoded in the reason line.
        Fixture.admin(server, "lockdown?reason=%E7%82%B9%E6%A4%9C")
        // Quarantine is sent with an empty reason.
        Fixture.admin(server, "quarantine?reason=")
        poll { notified("この端末は隔離されました") != null && notified("会社全体が遮断されました") != null }
        rule.onNodeWithText("会社全体が遮断されています").assertExists()
        rule.onNodeWithText("理由：点検").assertExists()
        // While the device is restricted, new requests cannot be filed.
        rule.onNodeWithText("新しく申請する").assertIsNotEnabled()
        rule.onNodeWithText("隔離されている間は、申請できません。").assertExists()
        notified("この端末は隔離されました")!!.contentIntent.send()
        // The quarantine notification opens Home instead, where the quarantine banner is shown.
        Fixture.waitFor(rule) { ConnectManager.page.value == Page.Home }
        rule.onNodeWithText("この端末は隔離されています").assertExists()
        // Lifting only the lockdown gets a notification of its own.
        Fixture.admin(server, "lift?what=lockdown")
        poll { notified("会社全体の遮断が解かれました") != null }
    }
}

/*
 * Drives the multi-account flows through the screen. Each test begins registered and connected to
 * a first management stub. A second stub, with its own tenant, mesh range and setup key, plays
 * another company. Tests add that company, switch which one the next connection uses, leave the
 * active one, and try a refused key. Assertions read Mesh's accounts, state and assigned address,
 * the Vault and the on-screen text.
 */
package com.jallerix.kangou

import android.app.Application
import androidx.compose.ui.test.junit4.createAndroidComposeRule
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

@RunWith(RobolectricTestRunner::class)
class CompaniesJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var first: MgmtServer
    private lateinit var second: MgmtServer
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Before fun up() {
        Fixture.reset()
        first = Fixture.server()
        // The second mesh range differs from the first company's, so the assigned address prefix
        // (100.91. versus 100.90.) shows which company the engine joined.
        second = MgmtServer(0, Fixture.settings().put("tenant", "二番商事").put("mesh", "100.91.0.0/16")
            .put("setup_keys", org.json.JSONArray().put("SECOND-KEY")))
        Fixture.register(rule, first.url())
        Fixture.connected(rule)
    }
    @After fun down() { Fixture.reset(); first.stop(); second.stop() }

    /**
     * Scrolls the node into view before tapping it.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * The default key is the one the second stub lists; passing another lets a test see a refused
     * registration.
     */
    private fun addSecond(key: String = "SECOND-KEY") {
        click("会社を足す")
        Fixture.register(rule, second.url(), key = key, name = "二番")
    }

    @Test
    fun anUnnamedAccountTakesTheTenantsName() {
        // up() registered without a name, so after pokeDevice the active account's name must
        // become the first stub's tenant.
        KangouVpnService.pokeDevice()
        Fixture.waitFor(rule) { Mesh.active()?.name == "ジャレリクス" }
        rule.onNodeWithText("ジャレリクス").assertExists()
    }

    @Test
    fun addingASecondCompanyConnectsToIt() {
        addSecond()
        // All three conditions are awaited together, because Connected alone could still be the
        // first company's session; only a 100.91. address proves the switch.
        Fixture.waitFor(rule) { Mesh.accounts.value.size == 2 && Mesh.state.value == MeshState.Connected && Mesh.myIp.value.startsWith("100.91.") }
        assertEquals(second.url(), Mesh.active()!!.url)
        rule.onNodeWithText("二番").assertExists()
    }

    @Test
    fun choosingTheOtherCompanySwitchesTheNextConnect() {
        addSecond()
        Fixture.waitFor(rule) { Mesh.accounts.value.size == 2 && Mesh.state.value == MeshState.Connected }
        click("切る")
        Fixture.waitFor(rule) { Mesh.state.value == MeshState.Idle }
        click("会社を選ぶ")
        // The chooser lists accounts by URL with a ○ prefix; picking one must change managementUrl
        // before anything connects.
        rule.onNodeWithText("○ " + first.url()).performClick()
        assertEquals(first.url(), Mesh.managementUrl(app))
        click("つなぐ")
        Fixture.waitFor(rule) { Mesh.state.value == MeshState.Connected && Mesh.myIp.value.startsWith("100.90.") }
    }

    @Test
    fun leavingTheActiveCompanyKeepsTheOtherAndTheSecrets() {
        addSecond()
        Fixture.waitFor(rule) { Mesh.accounts.value.size == 2 && Mesh.state.value == MeshState.Connected }
        // A Vault entry written before leaving must survive, showing that removing one account
        // leaves stored secrets alone.
        Vault.put(app, "kept", "yes")
        click("この会社から離れる")
        // Confirms the removal in the dialog opened by the previous tap.
        rule.onNodeWithText("消す").performClick()
        Fixture.waitFor(rule) { Mesh.accounts.value.size == 1 }
        assertEquals(first.url(), Mesh.active()!!.url)
        assertEquals("yes", Vault.get(app, "kept"))
        rule.onNodeWithText("会社を選ぶ").assertExists()
    }

    @Test
    fun aWrongKeyOnAddAccountLeavesTheAccountsAlone() {
        addSecond(key = "NOPE")
        Fixture.waitFor(rule) { Mesh.registerError.value.isNotEmpty() }
        rule.onNodeWithText("登録できませんでした。鍵と接続先をお確かめください。").assertExists()
        // Only the first URL may remain, so a refused add must leave no partial account behind.
        assertEquals(listOf(first.url()), Mesh.accounts.value.map { it.url })
    }
}

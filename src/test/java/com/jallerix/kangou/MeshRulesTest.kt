/*
 * Tests Mesh's account bookkeeping against the "kangou" preferences and the files under filesDir.
 * It covers how loadRegistered picks the active account, how it migrates a single-server setup,
 * how forget removes files and preferences, how setActive and newAccountId behave, and how
 * KangouVpnService maps engine callbacks onto Mesh.state. Each test writes preferences and files
 * directly and then calls loadRegistered so Mesh reads them, so the writes must come first.
 */
package com.jallerix.kangou

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import io.obnetro.gomobile.android.ConnectionListener
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeshRulesTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private fun prefs() = app.getSharedPreferences("kangou", Context.MODE_PRIVATE)

    @Before fun up() = Fixture.reset()

    @Test
    fun loadKeepsAListedActiveIdElseFallsBackToTheFirstAndNeedsAConfigFile() {
        // The stored active id "gone" is not among the accounts, so loading falls back to the
        // first one, "default", whose missing name reads back as an empty string.
        prefs().edit().putString("accounts", """[{"id":"default","url":"http://a"},{"id":"b2","name":"B","url":"http://b"}]""")
            .putString("active", "gone").commit()
        Mesh.loadRegistered(app)
        assertEquals("default", Mesh.activeId.value)
        assertEquals("", Mesh.active()!!.name)
        // No config file exists yet for the active account, so it does not count as registered.
        assertEquals(false, Mesh.registered.value)
        // A non-default account's config is obnetro-<id>.cfg, while the default one uses
        // obnetro.cfg, as the legacy test shows.
        File(app.filesDir, "obnetro-b2.cfg").writeText("{}")
        prefs().edit().putString("active", "b2").commit()
        Mesh.loadRegistered(app)
        assertEquals("b2", Mesh.activeId.value)
        assertEquals(true, Mesh.registered.value)
        assertEquals("http://b", Mesh.managementUrl(app))
    }

    @Test
    fun aLegacySingleServerSetupBecomesTheDefaultAccountWithItsFiles() {
        // The legacy layout is a bare obnetro.cfg plus the "registered" and "url" preferences,
        // with no accounts list.
        File(app.filesDir, "obnetro.cfg").writeText("{}")
        prefs().edit().putBoolean("registered", true).putString("url", "http://legacy").commit()
        Mesh.loadRegistered(app)
        assertEquals(listOf(Account("default", "", "http://legacy")), Mesh.accounts.value)
        assertEquals(true, Mesh.registered.value)
        assertEquals(File(app.filesDir, "obnetro.cfg"), Mesh.configFile(app))
        // The migrated account is also written back into the accounts preference.
        assertTrue(prefs().getString("accounts", "")!!.contains("legacy"))
    }

    @Test
    fun forgettingTheLastAccountDeletesItsFilesAndEveryPreference() {
        File(app.filesDir, "obnetro.cfg").writeText("{}")
        File(app.filesDir, "state.json").writeText("{}")
        // The unrelated "autostart" key shows that forgetting the last account clears every
        // preference, not just the account ones.
        prefs().edit().putBoolean("registered", true).putBoolean("autostart", false).commit()
        Mesh.loadRegistered(app)
        Mesh.forget(app)
        assertFalse(File(app.filesDir, "obnetro.cfg").exists() || File(app.filesDir, "state.json").exists())
        assertTrue(Mesh.accounts.value.isEmpty())
        assertEquals(false, Mesh.registered.value)
        assertTrue(prefs().all.isEmpty())
    }

    @Test
    fun switchingIgnoresUnknownIdsAndForgettingTheActiveOneActivatesTheFirstLeft() {
        Mesh.accounts.value = emptyList()
        // With no accounts the first id is "default". Once accounts exist, new ids are eight
        // lowercase hex digits.
        assertEquals("default", Mesh.newAccountId())
        prefs().edit().putString("accounts", """[{"id":"a1","url":"http://a"},{"id":"b2","url":"http://b"},{"id":"c3","url":"http://c"}]""")
            .putString("active", "b2").commit()
        File(app.filesDir, "obnetro-b2.cfg").writeText("{}")
        Mesh.loadRegistered(app)
        assertTrue(Mesh.newAccountId().matches(Regex("[0-9a-f]{8}")))
        // An id that is not in the list is ignored, so b2 stays active.
        Mesh.setActive(app, "zz")
        assertEquals("b2", Mesh.activeId.value)
        // forget removes the active account b2: its config file goes, the others keep their order,
        // and a1 becomes active both in memory and in preferences.
        Mesh.forget(app)
        assertFalse(File(app.filesDir, "obnetro-b2.cfg").exists())
        assertEquals(listOf("a1", "c3"), Mesh.accounts.value.map { it.id })
        assertEquals("a1", Mesh.activeId.value)
        assertEquals("a1", prefs().getString("active", ""))
        assertEquals(true, Mesh.registered.value)
    }

    @Test
    fun theServiceMapsTheEnginesStatesOntoMeshState() {
        val svc = Robolectric.buildService(KangouVpnService::class.java).create().get()
        // The listener is a private field, so reflection reads it in order to call the engine
        // callbacks directly without running an engine.
        val f = KangouVpnService::class.java.getDeclaredField("connectionListener").apply { isAccessible = true }
        val l = f.get(svc) as ConnectionListener
        // Codes 1 to 4 map to Connected, Connecting, Disconnecting and NoNetwork; 0 and the
        // unknown 9 both give Idle.
        val seen = listOf(1L, 2L, 3L, 4L, 0L, 9L).map { l.onStateChanged(it); Mesh.state.value }
        assertEquals(listOf(MeshState.Connected, MeshState.Connecting, MeshState.Disconnecting, MeshState.NoNetwork, MeshState.Idle, MeshState.Idle), seen)
        l.onConnected(); assertEquals(MeshState.Connected, Mesh.state.value)
        l.onDisconnected(); assertEquals(MeshState.Idle, Mesh.state.value)
        l.onAddressChanged("me", "100.90.1.7/16"); assertEquals("100.90.1.7", Mesh.myIp.value)
    }
}

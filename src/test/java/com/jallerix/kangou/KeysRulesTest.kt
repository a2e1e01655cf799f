package com.jallerix.kangou

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeysRulesTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Joins every stored value of one preferences file into one string, so a single substring
     * check covers all of its entries.
     */
    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE).all.values.joinToString()

    private fun tenant(url: String) {
        Mesh.accounts.value = listOf(Account("default", "", url))
        Mesh.activeId.value = "default"
    }

    @Before fun up() = tenant("http://a")

    @Test
    fun keysArePerTenantWithNormalisedNamesAndSecretsOnlyInTheVault() {
        val k = Keys.create(app, "  my \t laptop ", "pw")
        assertEquals("my-laptop", k.name)
        assertTrue(k.publicLine.endsWith(" my-laptop"))
        // The private key text must appear in neither the key list's file nor the vault's file,
        // yet Keys.secret still returns it.
        assertFalse(prefs("kangou-keys").contains("PRIVATE"))
        assertFalse(prefs("kangou-vault").contains("PRIVATE"))
        assertTrue(Keys.secret(app, k.id)!!.first.contains("BEGIN OPENSSH PRIVATE KEY"))
        // Both tenants use the id "default" and differ only in URL, so scoping must follow the
        // URL: tenant b sees nothing, and going back to a shows the same key again.
        tenant("http://b")
        assertTrue(Keys.list(app).isEmpty())
        assertNull(Keys.secret(app, k.id))
        tenant("http://a")
        assertEquals(listOf(k), Keys.list(app))
        Keys.delete(app, k.id)
        assertTrue(Keys.list(app).isEmpty())
        assertNull(Keys.secret(app, k.id))
    }

    @Test
    fun theVaultRoundTripsRemovesAndClears() {
        Vault.put(app, "a", "一")
        Vault.put(app, "b", "二")
        assertEquals("一", Vault.get(app, "a"))
        // The vault's stored form of a value must not contain the value's plain text.
        assertFalse(prefs("kangou-vault").contains("一"))
        Vault.remove(app, "a")
        assertNull(Vault.get(app, "a"))
        assertEquals("二", Vault.get(app, "b"))
        Vault.clear(app)
        assertNull(Vault.get(app, "b"))
    }
}

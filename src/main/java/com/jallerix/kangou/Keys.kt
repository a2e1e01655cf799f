/*
 * Stores each tenant's key metadata as one JSON array in private SharedPreferences, keyed by a
 * short hash of the management URL. Secrets go to Vault under a name built from that hash and the
 * key id. create writes the secret first and then appends the metadata, and delete removes both.
 * list and write always read or replace the tenant's whole array.
 */
package com.jallerix.kangou

import android.content.Context

import io.obnetro.gomobile.connect.Connect

import java.security.MessageDigest
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

// On-device keys, scoped per tenant by a hash of the management URL. Private key
// material is kept only in Vault; this prefs file holds the non-secret metadata
// (public key, fingerprint, name).
object Keys {
    private const val PREFS = "kangou-keys"
    /**
     * Hex-encodes the SHA-256 digest and keeps the first 12 hex digits (6 bytes), so a different
     * management URL selects both a different prefs entry and different Vault names.
     */
    private fun tenant(ctx: Context) = MessageDigest.getInstance("SHA-256").digest(Mesh.managementUrl(ctx).toByteArray()).joinToString("") { "%02x".format(it) }.take(12)
    private fun secretName(ctx: Context, id: String) = "key:${tenant(ctx)}:$id"

    fun list(ctx: Context): List<KeyInfo> = try {
        // A tenant with no entry parses as "[]"; any malformed entry or missing field makes list
        // return an empty list instead of throwing.
        val a = JSONArray(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(tenant(ctx), "[]"))
        (0 until a.length()).map { a.getJSONObject(it).let { o -> KeyInfo(o.getString("id"), o.getString("name"), o.getString("pub"), o.getString("fp")) } }
    } catch (_: Exception) { emptyList() }

    private fun write(ctx: Context, l: List<KeyInfo>) {
        val a = JSONArray()
        l.forEach { k -> a.put(JSONObject().put("id", k.id).put("name", k.name).put("pub", k.publicLine).put("fp", k.fingerprint)) }
        // non-secret public metadata only -> plain prefs fine.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(tenant(ctx), a.toString()).apply()
    }

    // Generate a fresh key. [passphrase] may be "" (unencrypted) or the user's own
    // passphrase. Stored under THIS tenant's namespace.
    @Throws(Exception::class)
    fun create(ctx: Context, name: String, passphrase: String): KeyInfo {
        val public: String; val fingerprint: String
        val id: String
        // Runs of whitespace become single hyphens, so " my  laptop " becomes "my-laptop"; the
        // same normalized name is stored in the metadata.
        Connect.generateKey(name.trim().replace(Regex("\\s+"), "-"), passphrase).let { raw ->
            val o = JSONObject(raw)
            id = UUID.randomUUID().toString()
            // secret half -> vault, with the passphrase stored alongside. None of it
            // touches this prefs file.
            Vault.put(ctx, secretName(ctx, id),
                JSONObject().put("k", o.getString("private")).put("f", passphrase).toString())
            public = o.getString("public")
            fingerprint = o.getString("fingerprint")
        }
        val k = KeyInfo(id = id, name = name.trim().replace(Regex("\\s+"), "-"), publicLine = public, fingerprint = fingerprint)
        write(ctx, list(ctx) + k)
        return k
    }

    fun secret(ctx: Context, id: String): Pair<String, String>? = Vault.get(ctx, secretName(ctx, id))?.let {
        // Returns the private key paired with its passphrase; a missing "f" gives an empty
        // passphrase through optString, and JSON that cannot be parsed gives null.
        try { val o = JSONObject(it); o.getString("k") to o.optString("f") } catch (_: Exception) { null }
    }
    fun delete(ctx: Context, id: String) {
        Vault.remove(ctx, secretName(ctx, id))
        // Filtering by id drops every metadata entry with that id; other tenants' arrays stay
        // untouched.
        write(ctx, list(ctx).filterNot { it.id == id })
    }
    // Drops the key metadata of every tenant; vault secrets are not touched here.
    fun clearAll(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}

/*
 * Keeps the access and refresh tokens in an encrypted preferences file, or a plain private one if
 * that can't be created; the getters read on each call, so saved tokens show up on the next read.
 */
package za.co.raltevex.urbanflowhauling.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Stores the JWT access + refresh tokens.
 * Backed by EncryptedSharedPreferences (AES-256 at rest).
 */
class TokenStorage(context: Context) {

    /**
     * Any exception from building the key or the encrypted file switches to a differently named
     * file, so tokens kept in the other file are not seen.
     */
    private val prefs: SharedPreferences = try {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "uf_hauling_tokens",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (e: Exception) {
        // Keystore unavailable; fall back to regular prefs rather than crash.
        context.getSharedPreferences("uf_hauling_tokens_plain", Context.MODE_PRIVATE)
    }

    val accessToken: String? get() = prefs.getString("access", null)
    val refreshToken: String? get() = prefs.getString("refresh", null)

    fun saveAccessToken(t: String) {
        prefs.edit().putString("access", t).apply()
    }

    fun saveRefreshToken(t: String) {
        prefs.edit().putString("refresh", t).apply()
    }

    /**
     * Only the refresh token counts here, and an empty one counts as absent.
     */
    fun hasToken(): Boolean = !refreshToken.isNullOrEmpty()

    fun clear() {
        // Wipes every key in the file, both tokens included.
        prefs.edit().clear().apply()
    }
}

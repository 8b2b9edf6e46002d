package za.co.raltevex.urbanflowhauling.service

import org.json.JSONObject
import za.co.raltevex.urbanflowhauling.data.ApiClient
import za.co.raltevex.urbanflowhauling.data.TokenStorage

/**
 * Handles the two-step phone-OTP login and session state.
 */
class AuthService(
    private val apiClient: ApiClient,
    private val tokenStorage: TokenStorage,
) {
    /** Step 1: ask the server to send an OTP to [phone] (+27…). */
    suspend fun requestCode(phone: String) {
        apiClient.post("/auth/login", JSONObject().put("phone", phone), withAuth = false)
    }

    /** Step 2: verify [code]; on success the access and refresh tokens are stored. */
    suspend fun verify(phone: String, code: String) {
        val tokens = apiClient.post(
            "/auth/login/verify",
            JSONObject().put("phone", phone).put("code", code),
            withAuth = false,
        ) as JSONObject
        // getString throws if a key is missing. The access token is saved before the refresh token
        // is read.
        tokenStorage.saveAccessToken(tokens.getString("accessToken"))
        tokenStorage.saveRefreshToken(tokens.getString("refreshToken"))
    }

    val isLoggedIn: Boolean get() = tokenStorage.hasToken()
    fun logout() = tokenStorage.clear()
}

/** Normalise a South-African phone entry to E.164 (+27…). Returns null if it isn't a valid SA number. */
fun normalizeSaPhone(raw: String): String? {
    // Only spaces, dashes and brackets are dropped. For example, "082 123-4567" becomes
    // "0821234567", which gives "+27821234567".
    val d = raw.replace(Regex("[^0-9+]"), "")
    return when {
        // Each accepted form has exactly nine digits after the country code or leading zero. A "+"
        // anywhere but the start matches none of them.
        d.matches(Regex("^\\+27\\d{9}$")) -> d
        d.matches(Regex("^27\\d{9}$")) -> "+$d"
        d.matches(Regex("^0\\d{9}$")) -> "+27" + d.substring(1)
        else -> null
    }
}

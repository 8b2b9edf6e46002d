package za.co.raltevex.urbanflowhauling.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import za.co.raltevex.urbanflowhauling.config.ApiConfig

private val JSON_MEDIA_TYPE = "application/json".toMediaType()

/**
 * Small HTTP client for the REST backend. Handles bearer auth, a shared
 * refresh-token session, and surfaces `ApiException` on non-2xx responses.
 */
class ApiClient(private val tokenStorage: TokenStorage) {

    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** Fired (on the main thread) when the session can't be renewed. */
    var onSessionExpired: (() -> Unit)? = null

    private fun headers(withAuth: Boolean): Map<String, String> {
        val map = mutableMapOf("content-type" to "application/json")
        if (withAuth) {
            // With no stored token the authorization header is omitted and the request goes out
            // unauthenticated.
            tokenStorage.accessToken?.let { map["authorization"] = "Bearer $it" }
        }
        return map
    }

    /** Decode response text into a JSONObject or JSONArray. */
    private fun decode(body: String?, statusCode: Int): Any {
        // A null or empty body becomes "{}", so a 204 decodes to an empty JSONObject.
        val raw = body?.ifEmpty { "{}" } ?: "{}"
        val trimmed = raw.trim()
        val json: Any = try {
            if (trimmed.startsWith("[")) {
                JSONArray(trimmed)
            } else {
                JSONObject(trimmed)
            }
        } catch (e: Exception) {
            // Non-JSON body (e.g. an HTML error page). Fall back to an empty object.
            JSONObject()
        }
        // The message is taken from "error", then "message", then the status; a 502 with an HTML
        // body gives "Request failed (502)".
        if (statusCode !in 200..299) {
            val message = when {
                json is JSONObject && json.has("error") && !json.isNull("error") ->
                    json.optString("error")
                json is JSONObject && json.has("message") && !json.isNull("message") ->
                    json.optString("message")
                else -> "Request failed ($statusCode)"
            }
            throw ApiException(statusCode, message)
        }
        return json
    }

    /** Renew the access token using the refresh-token session. */
    private suspend fun tryRefresh(): Boolean = withContext(Dispatchers.IO) {
        val refresh = tokenStorage.refreshToken ?: return@withContext false
        try {
            val request = Request.Builder()
                .url("${ApiConfig.BASE_URL}/auth/refresh")
                .post(JSONObject().put("refreshToken", refresh).toString().toRequestBody(JSON_MEDIA_TYPE))
                .build()
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext false
                val decoded = JSONObject(resp.body?.string()?.ifEmpty { "{}" } ?: "{}")
                val access = decoded.optString("accessToken", "")
                // A missing accessToken counts as a failed refresh.
                if (access.isEmpty()) return@withContext false
                tokenStorage.saveAccessToken(access)
                val newRefresh = decoded.optString("refreshToken", "")
                // The stored refresh token is replaced only when the server sends a new one;
                // otherwise the old one stays.
                if (newRefresh.isNotEmpty()) {
                    tokenStorage.saveRefreshToken(newRefresh)
                }
                true
            }
        } catch (e: IOException) {
            // A network failure during refresh is rethrown, not reported as a failed refresh, so the
            // stored tokens stay for the next try.
            throw e
        }
    }

    private suspend fun execute(method: String, path: String, body: JSONObject?, withAuth: Boolean): Any =
        withContext(Dispatchers.IO) {
            val url = "${ApiConfig.BASE_URL}$path"
            // Built once and passed to both the first attempt and the retry, so the retry sends
            // the same body.
            val requestBody = body?.toString()?.toRequestBody(JSON_MEDIA_TYPE)

            // First attempt.
            var statusCode: Int
            var text: String?
            client.newCall(buildRequest(url, withAuth, method, requestBody)).execute().use { resp ->
                statusCode = resp.code
                text = resp.body?.string()
            }

            // On 401 with auth: refresh once and retry.
            if (statusCode == 401 && withAuth) {
                if (tryRefresh()) {
                    val retryRequest = buildRequest(url, withAuth, method, requestBody)
                    client.newCall(retryRequest).execute().use { resp ->
                        statusCode = resp.code
                        text = resp.body?.string()
                    }
                } else if (tokenStorage.hasToken()) {
                    tokenStorage.clear()
                    // Runs on the main thread; the 401 body is still decoded afterwards and thrown
                    // as ApiException.
                    withContext(Dispatchers.Main) { onSessionExpired?.invoke() }
                }
            }
            decode(text, statusCode)
        }

    private fun buildRequest(url: String, withAuth: Boolean, method: String, body: RequestBody?): Request {
        val builder = Request.Builder().url(url)
        headers(withAuth).forEach { (k, v) -> builder.addHeader(k, v) }
        // Any other method leaves the builder's default, GET.
        when (method) {
            "GET" -> builder.get()
            "POST" -> builder.post(body ?: "{}".toRequestBody(JSON_MEDIA_TYPE))
            "PUT" -> builder.put(body ?: "{}".toRequestBody(JSON_MEDIA_TYPE))
            "DELETE" -> if (body != null) builder.delete(body) else builder.delete()
        }
        return builder.build()
    }

    // MARK: Verb helpers. Each returns the decoded JSONObject or JSONArray.

    suspend fun get(path: String, withAuth: Boolean = true): Any = execute("GET", path, null, withAuth)

    // Returns `Any`, not `Any?`: execute() always yields a non-null
    // JSONObject/JSONArray, otherwise it throws ApiException.
    suspend fun post(path: String, body: JSONObject? = null, withAuth: Boolean = true): Any =
        execute("POST", path, body, withAuth)

    suspend fun put(path: String, body: JSONObject? = null, withAuth: Boolean = true): Any =
        execute("PUT", path, body, withAuth)

    suspend fun delete(path: String, withAuth: Boolean = true): Any = execute("DELETE", path, null, withAuth)
}

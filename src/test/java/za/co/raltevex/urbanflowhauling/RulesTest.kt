/*
 * Tests the rules below the UI by calling services and helpers directly under Robolectric. Most
 * tests start a local HttpServer through serve, which also points the app's base URL at it. Each
 * server must therefore be created before the calls it answers and stopped afterwards, and a later
 * serve or Backend redirects every later call. await runs suspend calls on Dispatchers.IO while it
 * keeps pumping the main looper. The session test runs against Backend and switches the base URL
 * to a local server and back partway through.
 */
package za.co.raltevex.urbanflowhauling

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.backend.Backend
import za.co.raltevex.urbanflowhauling.data.ApiClient
import za.co.raltevex.urbanflowhauling.data.ApiException
import za.co.raltevex.urbanflowhauling.data.TokenStorage
import za.co.raltevex.urbanflowhauling.i18n.Lang
import za.co.raltevex.urbanflowhauling.i18n.tr
import za.co.raltevex.urbanflowhauling.screens.lastLocation
import za.co.raltevex.urbanflowhauling.screens.offerLoad
import za.co.raltevex.urbanflowhauling.service.AuthService
import za.co.raltevex.urbanflowhauling.service.HaulAppService
import za.co.raltevex.urbanflowhauling.service.HaulBoardLoad
import za.co.raltevex.urbanflowhauling.service.HaulJob
import za.co.raltevex.urbanflowhauling.service.HaulService
import za.co.raltevex.urbanflowhauling.service.HomeStop
import za.co.raltevex.urbanflowhauling.service.HomeVehicle
import za.co.raltevex.urbanflowhauling.service.normalizeSaPhone

/** The rules sign-in and every call rest on: phone numbers, texts, API errors and session renewal. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Robolectric's application context, which TokenStorage, Lang and lastLocation all take.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * All four inputs must become +27821234567: a local number with a 0 prefix, the country code
     * with or without "+", and spaces, dashes or brackets in any of them. The input is also the
     * assert message, so a failure names it.
     */
    @Test fun phoneNumbersBecomeE164OrAreRefused() {
        for (ok in listOf("082 123-4567", "(082) 123 4567", "27821234567", "+27 82 123 4567"))
            assertEquals(ok, "+27821234567", normalizeSaPhone(ok))
        // Each of these must be refused: an empty string, nine or eleven local digits, another
        // country code, a "+" in the middle and a "00" international prefix.
        for (bad in listOf("", "082 123 456", "082 123 45678", "+44821234567", "82+1234567", "0027821234567"))
            assertNull(bad, normalizeSaPhone(bad))
    }

    @Test fun textsTranslateFallBackAndFillPlaceholders() {
        Lang.set(context, "en")
        // Placeholders are numbered and filled in argument order.
        assertEquals("3 of 5", tr("{0} of {1}", 3, 5))
        // A null argument leaves its placeholder empty rather than writing "null".
        assertEquals("Customer: ", tr("Customer: {0}", null))
        Lang.set(context, "zu")
        // In isiZulu a known key comes back translated. An unknown text comes back unchanged, with
        // its unfilled placeholder left in place.
        assertNotEquals("Send code", tr("Send code"))
        assertEquals("Not a key {0}", tr("Not a key {0}"))
        // Only the ending is checked, because the words around the placeholder differ from the
        // English.
        assertTrue(tr("Customer: {0}", "Sipho").endsWith("Sipho"))
        // An unsupported code is ignored, and the language already set, zu, stays in force.
        Lang.set(context, "fr")
        assertEquals("zu", Lang.code)
        // Lang is shared state, so the test resets it to English for the tests that follow.
        Lang.set(context, "en")
    }

    @Test fun errorMessageComesFromErrorThenMessageThenStatus() {
        // The three replies test the fallback order. "error" wins over "message", a null "error"
        // falls back to "message", and a non-JSON body falls back to "Request failed (status)".
        val replies = mapOf("/a" to (400 to """{"error":"Bad phone","message":"ignored"}"""),
            "/b" to (409 to """{"error":null,"message":"Taken already"}"""), "/c" to (502 to "<html>Bad gateway</html>"))
        // getValue throws for any path not in the map.
        val server = serve { path -> replies.getValue(path) }
        val api = ApiClient(TokenStorage(context))
        // fail() throws AssertionError, which is not an ApiException, so a call that unexpectedly
        // succeeds fails the test instead of producing a message.
        val messages = listOf("/a", "/b", "/c").map { path ->
            try { await { api.get(path) }; fail(); "" } catch (e: ApiException) { "${e.statusCode} ${e.message}" }
        }
        server.stop(0)
        assertEquals(listOf("400 Bad phone", "409 Taken already", "502 Request failed (502)"), messages)
    }

    @Test fun homeFallsBackForMissingSections() {
        // The serve lambda reads body on each request, so reassigning body changes the next reply
        // without a new server.
        var body = """{"driver":{"name":"Lindi"},"cleared":{"ok":true}}"""
        val server = serve { 200 to body }
        val app = HaulAppService(ApiClient(TokenStorage(context)))
        val bare = await { app.home() }
        // With only the driver's name and cleared.ok present, everything else takes a default:
        // null text fields, mode "DIRECT", false flags, 0 unread messages, empty lists and a null
        // vehicle and next stop.
        assertEquals(listOf("Lindi", null, null, "DIRECT", false, true, emptyList<String>(), 0, false, null, emptyList<Any>(), null, null),
            bare.run { listOf(name, firstName, phone, mode, online, clearedOk, clearedReasons, unreadMessages, checkedToday,
                lastCheckPassed, stops, next, vehicle) })

        // A blank phone becomes null and a missing name becomes "Driver". An empty cleared object
        // means not cleared. A vehicle or stop with few fields is filled with empty strings, null
        // and false.
        body = """{"driver":{"phone":" "},"cleared":{},"lastVehicleCheck":{"today":true},"vehicle":{"registration":"GP 1"},
            "today":{"stops":[{"loadId":"j1","kind":"PICKUP","time":""}]}}"""
        val partial = await { app.home() }
        assertEquals(listOf("Driver", null, true, false, false), partial.run { listOf(name, phone, checkedToday, lastCheckPassed, clearedOk) })
        assertEquals(HomeVehicle("GP 1", "", "", null, false, false, false), partial.vehicle)
        assertEquals(HomeStop("j1", "PICKUP", null, "", "", null, null, ""), partial.stops.single())

        // A body with no cleared object makes home() throw JSONException, unlike the other
        // sections, which fall back to defaults.
        body = """{"driver":{}}"""
        assertTrue(runCatching { await { app.home() } }.exceptionOrNull() is org.json.JSONException)
        server.stop(0)
    }

    @Test fun lastLocationIsTheNewestFixAndNeedsPermission() {
        val lm = context.getSystemService(LocationManager::class.java)!!
        // Sets a provider's last known fix with Robolectric, using the fix time as the only thing
        // that ranks fixes.
        fun fix(provider: String, lat: Double, time: Long) =
            shadowOf(lm).setLastKnownLocation(provider, Location(provider).apply { latitude = lat; this.time = time })
        fix(LocationManager.GPS_PROVIDER, -26.0, 2_000)
        fix(LocationManager.NETWORK_PROVIDER, -27.0, 3_000)
        fix(LocationManager.PASSIVE_PROVIDER, -28.0, 1_000)
        // Without location permission the result is null even though fixes exist.
        assertNull(lastLocation(context))
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // With coarse permission the newest fix wins across providers. Network at 3 000 beats GPS
        // at 2 000 and passive at 1 000, so the latitude is -27.
        assertEquals(-27.0, lastLocation(context)!!.latitude, 0.0)
    }

    @Test fun expiredAccessIsRefreshedAndRetriedRefusedRefreshClearsTheSession() {
        val backend = Backend()
        // Sets the base URL before ApiClient is built, so sign-in goes to Backend.
        System.setProperty("urbanflow.baseUrl", backend.baseUrl)
        val tokens = TokenStorage(context)
        val api = ApiClient(tokens)
        var expired = 0
        api.onSessionExpired = { expired++ }
        // Signs in by requesting a code and verifying with the code Backend issued for that
        // number.
        await { AuthService(api, tokens).run { requestCode(AppTest.DRIVER); verify(AppTest.DRIVER, backend.code(AppTest.DRIVER)!!) } }
        val firstRefresh = tokens.refreshToken
        // Expiring only the access token forces the client to refresh and retry. The post then
        // succeeds, the refresh token rotates, and onSessionExpired is not called.
        backend.expireAccessTokens()
        await { api.post("/haul/driver/online", org.json.JSONObject().put("online", true)) }
        assertTrue(backend.account(AppTest.DRIVER).getBoolean("online"))
        assertNotEquals(firstRefresh, tokens.refreshToken)
        assertEquals(0, expired)

        // This server fails the refresh with a dropped connection and answers everything else with
        // 401. serve also moves the base URL here.
        val dropping = serve { path -> if (path == "/auth/refresh") throw java.io.IOException("dropped") else 401 to "{}" }
        // A refresh that fails at the network level surfaces as IOException. The tokens are kept
        // and no expiry is signalled, so a dropped connection does not end the session.
        assertTrue(runCatching { await { api.get("/haul/driver/home") } }.exceptionOrNull() is java.io.IOException)
        assertTrue(tokens.hasToken())
        assertEquals(0, expired)
        dropping.stop(0)
        // serve overwrote the base URL, so it is pointed back at Backend.
        System.setProperty("urbanflow.baseUrl", backend.baseUrl)
        // Once sessions are revoked the refresh is refused. The 401 reaches the caller, the tokens
        // are cleared and onSessionExpired fires exactly once.
        backend.revokeSessions()
        val status = try { await { api.get("/haul/driver/home") }; 200 } catch (e: ApiException) { e.statusCode }
        assertEquals(401, status)
        assertFalse(tokens.hasToken())
        assertEquals(1, expired)
        backend.stop()
    }

    @Test fun boardAndJobsFillMissingFieldsAndOffersTrimTheirNotes() {
        var body = """{"loads":[{"id":"x"},{"id":"y","myOffer":{"id":"o","bidAmount":70}}]}"""
        val server = serve { 200 to body }
        val haul = HaulService(ApiClient(TokenStorage(context)))
        val board = await { haul.board() }
        // A board body with only loads falls back to mode "DIRECT" and a null company, fleet and
        // vehicle.
        assertEquals(listOf("DIRECT", null, null, null), board.run { listOf(mode, company, fleet, vehicle) })
        // A load carrying only an id fills every other field with an empty string, null, false or
        // 0.
        assertEquals(HaulBoardLoad("x", "", "", null, null, null, null, null, "", null, false, null, null, false, false, 0, null, null),
            board.loads[0])
        // A nested myOffer is lifted into myOfferId and myOfferAmount, with the integer 70 read as
        // 70.0.
        assertEquals("o" to 70.0, board.loads[1].run { myOfferId to myOfferAmount })

        val seen = mutableListOf<String>()
        server.stop(0)
        // The first server is stopped before this one starts, because each serve call redirects
        // the base URL.
        val offers = serve(seen) { 200 to "{}" }
        val load = board.loads[0]
        // The note is passed as Compose state, as the screen would hold it.
        await { offerLoad(haul, load, 900.0, androidx.compose.runtime.mutableStateOf("  Can collect early ")) }
        await { offerLoad(haul, load, 75.5, androidx.compose.runtime.mutableStateOf(" ")) }
        // Notes are trimmed before sending and dropped completely when only spaces remain. The
        // whole amount 900.0 appears as 900 in the recorded JSON.
        assertEquals(listOf("""POST /haul/driver/loads/x/offer {"amount":900,"notes":"Can collect early"}""",
            """POST /haul/driver/loads/x/offer {"amount":75.5}"""), seen)
        offers.stop(0)
        // body is reassigned after this server starts, and the lambda reads it per request, so
        // jobs() receives the array.
        val server2 = serve { 200 to body }

        body = """[{"id":"j"},{"id":"k","status":"DELIVERED","delivered":{"recipientName":"Ann"},"agreedRate":100,"net":88}]"""
        val jobs = await { haul.jobs() }
        // A job with only an id takes defaults for every field: empty strings, null, false and
        // 0.0, plus one text field that defaults to "Customer".
        assertEquals(HaulJob("j", "", "", "", "", null, null, null, null, null, null, "", null, null, null, "Customer", null,
            false, false, false, null, 0.0, 0.0, null), jobs[0])
        // delivered.recipientName becomes deliveredTo, and the integer money fields are read as
        // doubles.
        assertEquals(listOf("Ann", 100.0, 88.0), jobs[1].run { listOf(deliveredTo, agreedRate, net) })
        server2.stop(0)
    }

    @Test fun deliverSendsOnlyTheMediaItHasAndStopsWhenAnUploadFails() {
        val seen = mutableListOf<String>()
        // The PUT status is read per request, so changing storage switches the upload between
        // success and failure.
        var storage = 200
        // The upload URL is built from the base URL at request time, so the PUT reaches this same
        // server.
        val server = serve(seen) { path ->
            when (path) {
                "/uploads/request-url" -> 200 to """{"uploadUrl":"${System.getProperty("urbanflow.baseUrl")}/put/k1","objectKey":"k1"}"""
                "/put/k1" -> storage to ""
                else -> 200 to "{}"
            }
        }
        val haul = HaulService(ApiClient(TokenStorage(context)))
        // Only signature bytes are given. The blank third argument and the null fourth add no
        // field and no upload.
        await { haul.deliver("j1", "Ann", " ", null, byteArrayOf(1, 2)) }
        // The order is fixed: ask for an upload URL, PUT the bytes there, then post the delivery
        // with the returned objectKey as signatureRef.
        assertEquals(listOf("""POST /uploads/request-url {"purpose":"SIGNATURE","contentType":"image\/png"}""", "PUT /put/k1 2 bytes",
            """POST /haul/driver/jobs/j1/deliver {"recipientName":"Ann","signatureRef":"k1"}"""), seen)

        // A 500 from storage makes deliver throw with that status, and it never posts /deliver.
        seen.clear(); storage = 500
        val status = try { await { haul.deliver("j1", "Ann", null, null, byteArrayOf(1)) }; 0 } catch (e: ApiException) { e.statusCode }
        assertEquals(500, status)
        assertTrue(seen.none { it.contains("/deliver") })
        server.stop(0)
    }

    /**
     * Native graphics mode makes Bitmap encoding and decoding real, so the sizes measured here are
     * genuine.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun shrinkJpegSamplesLargePhotosAndTurnsThemUpright() {
        val haul = HaulService(ApiClient(TokenStorage(context)))
        fun jpeg(w: Int, h: Int, orientation: Int): ByteArray {
            val file = java.io.File(context.cacheDir, "t.jpg")
            // Writes a blank JPEG and then tags its EXIF orientation, so only the tag asks for a
            // rotation.
            file.outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
            ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation"); saveAttributes() }
            return file.readBytes()
        }
        // inJustDecodeBounds reads the dimensions without decoding pixels.
        fun size(bytes: ByteArray) = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            .also { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, it) }.run { outWidth to outHeight }
        // A 4000×1000 image tagged ROTATE_90 comes back 500×2000: turned upright, then halved in
        // each side.
        assertEquals(500 to 2000, size(runBlocking { haul.shrinkJpeg(jpeg(4000, 1000, ExifInterface.ORIENTATION_ROTATE_90)) }))
        // A 3000×100 upright image keeps its size.
        assertEquals(3000 to 100, size(runBlocking { haul.shrinkJpeg(jpeg(3000, 100, ExifInterface.ORIENTATION_NORMAL)) }))
        val junk = byteArrayOf(1, 2, 3)
        // Bytes that do not decode as an image come back as the same array instance, checked with
        // ===.
        assertTrue(runBlocking { haul.shrinkJpeg(junk) } === junk)
    }

    @Test fun checksAndExpensesSendOnlyTheOptionalFieldsGiven() {
        val seen = mutableListOf<String>()
        val server = serve(seen) { 200 to "{}" }
        val app = HaulAppService(ApiClient(TokenStorage(context)))
        val items = org.json.JSONArray().put(org.json.JSONObject().put("key", "tyres").put("ok", true))
        // An odometer of 0 still counts as given and is sent, while blank notes are left out.
        await { app.submitVehicleCheck(items, 0, "  ") }
        await { app.submitVehicleCheck(items, null, "Wipers worn") }
        // An empty receipt reference is kept as "", but a note of only spaces is dropped.
        await { app.addExpense("TOLL", 62.5, null, null, "", " ") }
        await { app.addExpense("FUEL", 900.0, 40.5, 1200, null, "Engen") }
        assertEquals(listOf(
            """POST /haul/driver/vehicle-checks {"items":[{"key":"tyres","ok":true}],"odometerKm":0}""",
            """POST /haul/driver/vehicle-checks {"items":[{"key":"tyres","ok":true}],"notes":"Wipers worn"}""",
            """POST /haul/driver/expenses {"kind":"TOLL","amount":62.5,"receiptRef":""}""",
            """POST /haul/driver/expenses {"kind":"FUEL","amount":900,"litres":40.5,"odometerKm":1200,"note":"Engen"}"""), seen)
        // A NaN amount makes the call fail. The recorded count stays at 4, so no request left the
        // app.
        assertTrue(runCatching { await { app.addExpense("FUEL", Double.NaN, null, null, null, null) } }.isFailure)
        assertEquals(4, seen.size)
        server.stop(0)
    }

    /** A server on this machine whose replies [reply] makes from the path; the app's base URL points at it. */
    private fun serve(seen: MutableList<String> = mutableListOf(), reply: (String) -> Pair<Int, String>): HttpServer {
        // Port 0 lets the system choose a free port, which is then written into the base URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val path = ex.requestURI.path.removePrefix("/v1")
            // Records method, path and body for each request. PUT bodies are recorded by size
            // only, and the "/v1" prefix from the base URL is stripped before matching.
            val sent = ex.requestBody.readBytes()
            seen += "${ex.requestMethod} $path " + if (ex.requestMethod == "PUT") "${sent.size} bytes" else String(sent)
            // reply runs on the server's own thread, so variables it reads are taken at request
            // time.
            val (status, body) = reply(path)
            val bytes = body.toByteArray()
            // The Content-Length is set from the encoded bytes, not from the string length.
            ex.sendResponseHeaders(status, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        // Tests rely on this: every ApiClient call after serve goes to this server.
        System.setProperty("urbanflow.baseUrl", "http://127.0.0.1:${server.address.port}/v1")
        return server
    }

    /** Runs [block] off the main thread while the main looper keeps running, as the app's calls do. */
    private fun <T> await(block: suspend () -> T): T {
        @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
        val job = GlobalScope.async(Dispatchers.IO) { block() }
        // Idling the main looper every 5 ms lets work the block posts to the main thread finish.
        // Without it, a block waiting on the main thread would never complete.
        while (!job.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        // Awaiting a finished Deferred rethrows the block's exception, so callers can catch
        // ApiException or IOException directly.
        return runBlocking { job.await() }
    }
}

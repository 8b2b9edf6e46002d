// STAND-IN, not the real UrbanFlow back end (which can't be had here): a small working replacement of the
// REST API the driver app calls, on the JDK's com.sun.net.httpserver with org.json, in memory, seeded from
// seed.json beside this file. It does the real work: random one-time codes (logged, and readable through
// code()), random access tokens that expire and refresh tokens that renew them, and state that each call
// changes. Tests and the start example run it in-process on a free port; main() runs it on its own.
package standin.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class Backend(seed: File = File("stubs/backend/seed.json"), port: Int = 0) {
    private class Fail(val status: Int, message: String) : Exception(message)
    private class Session(val accountId: String, var expiresAt: Long)

    private val random = SecureRandom()
    private val zone = ZoneId.of("Africa/Johannesburg")
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val data = JSONObject(seed.readText())
    private val accounts = data.getJSONArray("accounts").objects()
    /** The loads on the board and in the drivers' hands; a test may change them. */
    val loads = data.getJSONArray("loads").objects().toMutableList()
    private val codes = mutableMapOf<String, String>()
    private val access = mutableMapOf<String, Session>()
    private val refresh = mutableMapOf<String, String>()
    private var nextId = 1000

    /** How long an access token lives. */
    var accessTokenMillis = 15 * 60_000L
    /** What the app has sent that no later call returns: uploaded bytes, panics, push tokens, location fixes. */
    val uploads = mutableMapOf<String, ByteArray>()
    val panics = mutableListOf<JSONObject>()
    val pushTokens = mutableListOf<String>()
    val locations = mutableListOf<JSONObject>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/api/v1"

    init {
        server.executor = Executors.newFixedThreadPool(4)
        server.createContext("/") { ex -> handle(ex) }
        server.start()
    }

    fun stop() = server.stop(0)

    /** The one-time code last sent to [phone]. */
    @Synchronized fun code(phone: String): String? = codes[phone]

    /** Makes every access token stale, as if time had passed; refresh tokens still work. */
    @Synchronized fun expireAccessTokens() = access.values.forEach { it.expiresAt = 0 }

    /** Forgets every session, as a server restart or a revoked login would. */
    @Synchronized fun revokeSessions() { access.clear(); refresh.clear() }

    /** The account record for [phone], for a test to read or change. */
    @Synchronized fun account(phone: String): JSONObject = accounts.first { it.getString("phone") == phone }

    private fun handle(ex: HttpExchange) {
        val (status, body) = try {
            val bytes = ex.requestBody.readBytes()
            synchronized(this) { 200 to route(ex.requestMethod, ex.requestURI.path.removePrefix("/api/v1"), bytes, ex) }
        } catch (f: Fail) {
            f.status to JSONObject().put("error", f.message)
        } catch (e: Exception) {
            400 to JSONObject().put("error", e.message ?: "Bad request")
        }
        val out = body.toString().toByteArray()
        ex.responseHeaders.add("content-type", "application/json")
        ex.sendResponseHeaders(status, out.size.toLong())
        ex.responseBody.use { it.write(out) }
    }

    private fun route(method: String, path: String, raw: ByteArray, ex: HttpExchange): Any {
        val body = if (raw.isEmpty() || method == "PUT") JSONObject() else JSONObject(String(raw))
        val p = path.trimEnd('/').split("/").drop(1)
        when ("$method /${p.joinToString("/")}") {
            "POST /auth/login" -> return login(body.getString("phone"))
            "POST /auth/login/verify" -> return verify(body.getString("phone"), body.getString("code"))
            "POST /auth/refresh" -> return renew(body.optString("refreshToken"))
        }
        if (method == "PUT" && p.size == 3 && p[0] == "uploads" && p[1] == "put") {
            if (p[2] !in uploads) throw Fail(404, "Unknown upload")
            uploads[p[2]] = raw
            return JSONObject()
        }
        val me = caller(ex)
        when ("$method /${p.joinToString("/")}") {
            "POST /uploads/request-url" -> {
                val key = "${body.getString("purpose").lowercase()}-${UUID.randomUUID()}"
                uploads[key] = ByteArray(0)
                return JSONObject().put("uploadUrl", "${baseUrl.removeSuffix("/api/v1")}/uploads/put/$key").put("objectKey", key)
            }
            "POST /sos/panic" -> {
                panics += JSONObject().put("driver", me.getString("id")).put("latitude", body.getDouble("latitude"))
                    .put("longitude", body.getDouble("longitude")).put("at", now())
                return JSONObject()
            }
            "POST /push-devices/register" -> { pushTokens += body.getString("fcmToken"); return JSONObject() }
        }
        if (p.take(2) != listOf("haul", "driver")) throw Fail(404, "Not found")
        if (me.optString("role") != "DRIVER") throw Fail(403, "Not a driver account")
        return driver(me, method, p.drop(2), body)
    }

    private fun driver(me: JSONObject, method: String, p: List<String>, body: JSONObject): Any {
        val id = me.getString("id")
        val route = "$method ${p.mapIndexed { i, s -> if (i == 1 && p.size > 1 && p[0] in listOf("loads", "offers", "jobs", "areas")) "{}" else s }.joinToString("/")}"
        return when (route) {
            "GET home" -> home(me)
            "POST online" -> { me.put("online", body.getBoolean("online")); JSONObject().put("online", me.getBoolean("online")) }
            "GET board" -> board(me)
            "POST loads/{}/take" -> take(me, load(p[1], open = true))
            "POST loads/{}/offer" -> offer(me, load(p[1], open = true), body)
            "POST offers/{}/withdraw" -> withdraw(id, p[1])
            "GET jobs" -> JSONArray(myJobs(id).map { jobJson(me, it) })
            "POST jobs/{}/start" -> start(job(id, p[1]))
            "POST jobs/{}/deliver" -> deliver(job(id, p[1]), body)
            "POST location" -> {
                locations += JSONObject().put("driver", id).put("latitude", body.getDouble("latitude"))
                    .put("longitude", body.getDouble("longitude")).put("at", now())
                JSONObject()
            }
            "GET messages" -> messages(me)
            "POST messages" -> {
                val text = body.getString("body").trim().ifEmpty { throw Fail(400, "Message is empty") }
                list(me, "messages").put(JSONObject().put("id", newId()).put("senderType", "provider").put("body", text)
                    .put("createdAt", now()).put("read", true))
                messages(me)
            }
            "GET vehicle-checks" -> JSONArray(list(me, "vehicleChecks").objects().reversed())
            "POST vehicle-checks" -> vehicleCheck(me, body)
            "GET expenses" -> expenses(me)
            "POST expenses" -> addExpense(me, body)
            "GET maintenance" -> JSONArray(list(me, "maintenance").objects().reversed())
            "POST maintenance" -> {
                val description = body.getString("description").trim()
                if (description.length < 5) throw Fail(400, "Describe the problem")
                val report = JSONObject().put("id", newId()).put("category", body.getString("category"))
                    .put("severity", body.getString("severity")).put("description", description).put("status", "OPEN")
                    .put("createdAt", now()).put("officeResponse", JSONObject.NULL)
                body.optString("photoRef").takeIf { it.isNotEmpty() }?.let { report.put("photoRef", stored(it)) }
                list(me, "maintenance").put(report)
                report
            }
            "GET areas" -> areas(me)
            "POST areas" -> {
                val area = body.getString("area").trim().ifEmpty { throw Fail(400, "Enter a town") }
                val mine = list(me, "areas")
                if (mine.objects().none { it.getString("area").equals(area, true) }) mine.put(JSONObject().put("id", newId()).put("area", area))
                areas(me)
            }
            "DELETE areas/{}" -> {
                val mine = list(me, "areas")
                val i = mine.objects().indexOfFirst { it.getString("id") == p[1] }
                if (i < 0) throw Fail(404, "No such area")
                mine.remove(i)
                areas(me)
            }
            "GET earnings" -> earnings(me)
            else -> throw Fail(404, "Not found")
        }
    }

    // ── Sign-in and sessions ──────────────────────────────────────────────

    private fun login(phone: String): JSONObject {
        if (accounts.none { it.getString("phone") == phone }) throw Fail(404, "No account for this number")
        val code = (random.nextInt(900_000) + 100_000).toString()
        codes[phone] = code
        println("[backend] one-time code for $phone: $code")
        return JSONObject()
    }

    private fun verify(phone: String, code: String): JSONObject {
        if (codes[phone] == null || codes[phone] != code) throw Fail(401, "Wrong or used code")
        codes.remove(phone)
        return issue(account(phone).getString("id"))
    }

    private fun renew(token: String): JSONObject {
        val accountId = refresh.remove(token) ?: throw Fail(401, "Session expired")
        return issue(accountId)
    }

    private fun issue(accountId: String): JSONObject {
        val a = token(); val r = token()
        access[a] = Session(accountId, System.currentTimeMillis() + accessTokenMillis)
        refresh[r] = accountId
        return JSONObject().put("accessToken", a).put("refreshToken", r)
    }

    private fun token() = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun caller(ex: HttpExchange): JSONObject {
        val token = ex.requestHeaders.getFirst("authorization")?.removePrefix("Bearer ")
        val session = access[token]
        if (session == null || session.expiresAt < System.currentTimeMillis()) throw Fail(401, "Unauthorized")
        return accounts.first { it.getString("id") == session.accountId }
    }

    // ── Home, board, offers and jobs ──────────────────────────────────────

    private fun home(me: JSONObject): JSONObject {
        val id = me.getString("id")
        val stops = mutableListOf<JSONObject>()
        for (j in myJobs(id)) {
            if (j.getString("status") == "DELIVERED" && j.optString("deliveredAt").take(10) != today()) continue
            val (pickup, dropoff) = when {
                j.getString("status") == "DELIVERED" -> "DONE" to "DONE"
                j.getString("status") == "IN_TRANSIT" -> "DONE" to "IN_PROGRESS"
                !j.optBoolean("paid") -> "AWAITING_PAYMENT" to "UPCOMING"
                else -> "NAVIGATE" to "UPCOMING"
            }
            stops += stop(j, "PICKUP", pickup, j.optString("pickupTime"), "from")
            stops += stop(j, "DROPOFF", dropoff, "", "to")
        }
        val cleared = me.getJSONObject("cleared")
        val out = JSONObject().put("driver", JSONObject().put("name", me.getString("name"))
                .put("firstName", me.getString("firstName")).put("phone", me.getString("phone")))
            .put("mode", me.getString("mode")).put("company", me.opt("company")).put("fleet", me.opt("fleet"))
            .put("online", me.optBoolean("online")).put("cleared", cleared)
            .put("unreadMessages", list(me, "messages").objects().count { !it.optBoolean("read") })
            .put("today", JSONObject().put("stops", JSONArray(stops))
                .put("next", stops.firstOrNull { it.getString("state") in listOf("NAVIGATE", "IN_PROGRESS") } ?: JSONObject.NULL))
            .put("vehicle", me.opt("vehicle"))
        list(me, "vehicleChecks").objects().lastOrNull()?.let {
            out.put("lastVehicleCheck", JSONObject().put("today", it.getString("createdAt").let(::dayOf) == today())
                .put("passed", it.getBoolean("passed")))
        }
        return out
    }

    private fun stop(j: JSONObject, kind: String, state: String, time: String, end: String) = JSONObject()
        .put("loadId", j.getString("id")).put("kind", kind).put("time", time.ifEmpty { JSONObject.NULL })
        .put("place", j.getString(end).split(",").map(String::trim).getOrElse(1) { "" }).put("address", j.getString(end))
        .put("lat", j.opt("${end}Lat")).put("lng", j.opt("${end}Lng")).put("state", state)

    private fun board(me: JSONObject): JSONObject {
        val capacity = me.getJSONObject("vehicle").getDouble("capacityKg")
        val items = loads.filter { it.optString("assignedTo").isEmpty() }.map { l ->
            val offers = l.getJSONArray("offers").objects().filter { it.getString("status") == "PENDING" }
            val mine = offers.firstOrNull { it.getString("driver") == me.getString("id") }
            JSONObject(l, arrayOf("id", "from", "to", "fromLat", "fromLng", "distanceKm", "vehicleClass", "weightKg",
                "cargoType", "cargoDescription", "dangerous", "pickupDate", "quotedPrice", "instantBook"))
                .put("tooHeavy", l.getDouble("weightKg") > capacity).put("offerCount", offers.size)
                .put("myOffer", mine?.let { JSONObject().put("id", it.getString("id")).put("bidAmount", it.getDouble("bidAmount")) } ?: JSONObject.NULL)
        }
        return JSONObject().put("mode", me.getString("mode")).put("company", me.opt("company")).put("fleet", me.opt("fleet"))
            .put("vehicle", me.getString("vehicleClassName")).put("loads", JSONArray(items))
    }

    private fun take(me: JSONObject, l: JSONObject): JSONObject {
        if (!l.optBoolean("instantBook") || l.isNull("quotedPrice")) throw Fail(409, "This load takes offers only")
        if (l.getDouble("weightKg") > me.getJSONObject("vehicle").getDouble("capacityKg")) throw Fail(409, "Too heavy for your vehicle.")
        assign(me, l, l.getDouble("quotedPrice"))
        return JSONObject().put("id", l.getString("id"))
    }

    /** An offer stands until the customer accepts it, which makes the load the driver's job at that price. */
    private fun offer(me: JSONObject, l: JSONObject, body: JSONObject): JSONObject {
        val amount = body.getDouble("amount")
        if (amount < 50) throw Fail(400, "Offer at least R50")
        val offers = l.getJSONArray("offers")
        offers.objects().filter { it.getString("driver") == me.getString("id") && it.getString("status") == "PENDING" }
            .forEach { it.put("status", "REPLACED") }
        val o = JSONObject().put("id", newId()).put("driver", me.getString("id")).put("bidAmount", amount)
            .put("notes", body.optString("notes")).put("status", "PENDING")
        offers.put(o)
        return JSONObject().put("id", o.getString("id"))
    }

    private fun withdraw(driverId: String, offerId: String): JSONObject {
        val o = loads.flatMap { it.getJSONArray("offers").objects() }
            .firstOrNull { it.getString("id") == offerId && it.getString("driver") == driverId && it.getString("status") == "PENDING" }
            ?: throw Fail(404, "No such offer")
        o.put("status", "WITHDRAWN")
        return JSONObject()
    }

    private fun assign(me: JSONObject, l: JSONObject, rate: Double) {
        l.put("assignedTo", me.getString("id")).put("status", "ASSIGNED").put("agreedRate", rate)
            .put("reference", "UF-" + l.getString("id").uppercase())
    }

    private fun start(j: JSONObject): JSONObject {
        if (j.getString("status") != "ASSIGNED") throw Fail(409, "The trip has already started")
        if (!j.optBoolean("paid")) throw Fail(409, "Waiting for the customer's payment")
        j.put("status", "IN_TRANSIT").put("startedAt", now())
        return JSONObject()
    }

    private fun deliver(j: JSONObject, body: JSONObject): JSONObject {
        if (j.getString("status") != "IN_TRANSIT") throw Fail(409, "Start the trip first")
        val name = body.getString("recipientName").trim()
        if (name.length < 2) throw Fail(400, "Enter the recipient's name")
        val photo = body.optString("photoRef").takeIf { it.isNotEmpty() }?.let(::stored)
        val signature = body.optString("signatureRef").takeIf { it.isNotEmpty() }?.let(::stored)
        if (photo == null && signature == null) throw Fail(400, "Add a photo or a signature")
        j.put("status", "DELIVERED").put("deliveredAt", now()).put("delivered", JSONObject().put("recipientName", name)
            .put("notes", body.optString("notes")).put("photoRef", photo ?: JSONObject.NULL).put("signatureRef", signature ?: JSONObject.NULL))
        return JSONObject()
    }

    private fun jobJson(me: JSONObject, j: JSONObject): JSONObject {
        val status = j.getString("status")
        val paidTo = when (me.getString("mode")) { "COMPANY" -> me.opt("company"); "FLEET" -> me.opt("fleet"); else -> null }
        return JSONObject(j, arrayOf("id", "reference", "status", "from", "to", "fromLat", "fromLng", "toLat", "toLng",
            "distanceKm", "weightKg", "cargoType", "cargoDescription", "pickupDate", "customer", "customerPhone", "agreedRate", "delivered"))
            .put("vehicle", j.getString("vehicleClassName"))
            .put("waitingForPayment", status == "ASSIGNED" && !j.optBoolean("paid"))
            .put("canStart", status == "ASSIGNED" && j.optBoolean("paid")).put("canDeliver", status == "IN_TRANSIT")
            .put("paidTo", paidTo ?: JSONObject.NULL).put("net", net(j.getDouble("agreedRate")))
    }

    private fun myJobs(driverId: String) = loads.filter { it.optString("assignedTo") == driverId }

    private fun job(driverId: String, id: String) = myJobs(driverId).firstOrNull { it.getString("id") == id } ?: throw Fail(404, "No such job")

    private fun load(id: String, open: Boolean) = loads.firstOrNull { it.getString("id") == id && (!open || it.optString("assignedTo").isEmpty()) }
        ?: throw Fail(409, "This load is no longer available")

    // ── Messages, checks, expenses, areas, earnings ───────────────────────

    private fun messages(me: JSONObject): JSONArray {
        val all = list(me, "messages").objects()
        all.forEach { it.put("read", true) }
        return JSONArray(all)
    }

    private fun vehicleCheck(me: JSONObject, body: JSONObject): JSONObject {
        val items = body.getJSONArray("items").objects()
        if (items.isEmpty()) throw Fail(400, "No items checked")
        val defects = items.count { !it.getBoolean("ok") }
        val check = JSONObject().put("createdAt", now()).put("passed", defects == 0).put("defects", defects)
            .put("items", JSONArray(items)).put("odometerKm", body.opt("odometerKm")).put("notes", body.opt("notes"))
        list(me, "vehicleChecks").put(check)
        if (defects > 0) list(me, "messages").put(JSONObject().put("id", newId()).put("senderType", "admin")
            .put("body", "Control saw $defects problem(s) on your vehicle check.").put("createdAt", now()).put("read", false))
        return check
    }

    private fun addExpense(me: JSONObject, body: JSONObject): JSONObject {
        val amount = body.getDouble("amount")
        if (amount <= 0) throw Fail(400, "Enter an amount")
        val row = JSONObject().put("id", newId()).put("kind", body.getString("kind")).put("amount", amount)
            .put("litres", body.opt("litres")).put("odometerKm", body.opt("odometerKm")).put("note", body.opt("note"))
            .put("createdAt", now())
        body.optString("receiptRef").takeIf { it.isNotEmpty() }?.let { row.put("receiptRef", stored(it)) }
        list(me, "expenses").put(row)
        return row
    }

    private fun expenses(me: JSONObject): JSONObject {
        val rows = list(me, "expenses").objects()
        val month = rows.filter { dayOf(it.getString("createdAt")).take(7) == today().take(7) }
        val fuel = month.filter { it.getString("kind") == "FUEL" }
        return JSONObject().put("rows", JSONArray(rows.reversed()))
            .put("monthTotal", month.sumOf { it.getDouble("amount") })
            .put("monthFuel", fuel.sumOf { it.getDouble("amount") })
            .put("monthLitres", fuel.sumOf { it.optDouble("litres", 0.0) })
            .put("owed", rows.filter { !it.optBoolean("paidOut") }.sumOf { it.getDouble("amount") })
            .put("owedTo", if (me.getString("mode") == "COMPANY") me.opt("company") else JSONObject.NULL)
    }

    private fun areas(me: JSONObject): JSONObject {
        val hot = loads.filter { it.optString("assignedTo").isEmpty() }.groupingBy { it.getString("town") }.eachCount()
        return JSONObject().put("areas", list(me, "areas"))
            .put("hot", JSONArray(hot.map { (town, n) -> JSONObject().put("area", town).put("loads", n) }))
    }

    private fun earnings(me: JSONObject): JSONObject {
        val done = myJobs(me.getString("id")).filter { it.getString("status") == "DELIVERED" }
        val gross = done.sumOf { it.getDouble("agreedRate") }
        fun since(day: LocalDate) = done.filter { !LocalDate.parse(dayOf(it.getString("deliveredAt"))).isBefore(day) }
            .sumOf { net(it.getDouble("agreedRate")) }
        val now = LocalDate.now(zone)
        return JSONObject().put("company", if (me.getString("mode") == "COMPANY") me.opt("company") else JSONObject.NULL)
            .put("totalGross", gross).put("totalCut", gross - net(gross)).put("totalNet", net(gross))
            .put("todayNet", since(now)).put("weekNet", since(now.minusDays(now.dayOfWeek.value - 1L)))
            .put("monthNet", since(now.withDayOfMonth(1))).put("loadsDelivered", done.size)
            .put("expensesMonth", expenses(me).getDouble("monthTotal"))
            .put("rows", JSONArray(done.map {
                JSONObject().put("title", it.getString("cargoDescription")).put("pickupCity", it.getString("town"))
                    .put("deliveryCity", it.getString("to").split(",").map(String::trim).getOrElse(1) { "" })
                    .put("pay", net(it.getDouble("agreedRate")))
            }))
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    /** The driver keeps 88 % of the agreed rate; the platform fee is 12 %. */
    private fun net(rate: Double) = Math.round(rate * 88.0) / 100.0

    private fun stored(key: String): String {
        if (uploads[key]?.isNotEmpty() != true) throw Fail(400, "Unknown upload $key")
        return key
    }

    private fun list(me: JSONObject, name: String): JSONArray = me.optJSONArray(name) ?: JSONArray().also { me.put(name, it) }
    private fun newId() = (nextId++).toString()
    private fun now() = Instant.now().toString()
    private fun today() = LocalDate.now(zone).toString()
    private fun dayOf(iso: String) = Instant.parse(iso).atZone(zone).toLocalDate().toString()
}

private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

/** Runs the stand-in on its own: `main [port]`, else the port in -Dbackend.port, else 8080. */
fun main(args: Array<String>) {
    val backend = Backend(port = (args.firstOrNull() ?: System.getProperty("backend.port") ?: "8080").toInt())
    println("[backend] listening on ${backend.baseUrl}")
}

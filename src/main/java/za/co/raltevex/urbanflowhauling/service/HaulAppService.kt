package za.co.raltevex.urbanflowhauling.service

import org.json.JSONArray
import org.json.JSONObject
import za.co.raltevex.urbanflowhauling.data.ApiClient

/**
 * Driver-side calls of the haul app. The home call gathers the driver's profile, clearance,
 * today's stops and vehicle in one read.
 */
class HaulAppService(private val api: ApiClient) {

    suspend fun home(): HaulHome {
        // Throws if the response is not a JSON object, or if "driver" or "cleared" is missing. The
        // other sections fall back to empty or default values.
        val o = api.get("/haul/driver/home") as JSONObject
        val d = o.getJSONObject("driver")
        val cleared = o.getJSONObject("cleared")
        val reasons = cleared.optJSONArray("reasons") ?: JSONArray()
        val today = o.optJSONObject("today") ?: JSONObject()
        val stops = today.optJSONArray("stops") ?: JSONArray()
        // Null when the response carries no vehicle object.
        val v = o.optJSONObject("vehicle")
        // If "lastVehicleCheck" is absent, checkedToday is false and checkPassed is null. If it is
        // present but lacks a flag, that flag reads false.
        return HaulHome(
            name = d.optString("name", "Driver"),
            firstName = d.optNonBlankString("firstName"),
            phone = d.optNonBlankString("phone"),
            mode = o.optString("mode", "DIRECT"),
            company = o.optNonBlankString("company"),
            fleet = o.optNonBlankString("fleet"),
            online = o.optBoolean("online"),
            clearedOk = cleared.optBoolean("ok"),
            clearedTitle = cleared.optString("title"),
            clearedDetail = cleared.optString("detail"),
            clearedReasons = (0 until reasons.length()).map { reasons.optString(it) },
            unreadMessages = o.optInt("unreadMessages"),
            checkedToday = o.optJSONObject("lastVehicleCheck")?.optBoolean("today") ?: false,
            lastCheckPassed = o.optJSONObject("lastVehicleCheck")?.optBoolean("passed"),
            stops = (0 until stops.length()).map { stopOf(stops.getJSONObject(it)) },
            next = o.optJSONObject("today")?.optJSONObject("next")?.let(::stopOf),
            vehicle = v?.let {
                // A missing roadworthy, licensed or insured flag reads as false, and a missing
                // capacity stays null rather than 0.
                HomeVehicle(
                    registration = it.optString("registration"),
                    make = it.optString("make"),
                    model = it.optString("model"),
                    capacityKg = it.optNullableDouble("capacityKg"),
                    roadworthy = it.optBoolean("roadworthy"),
                    licensed = it.optBoolean("licensed"),
                    insured = it.optBoolean("insured"),
                )
            },
        )
    }

    /** Marks the driver online or offline. */
    suspend fun setOnline(online: Boolean) {
        api.post("/haul/driver/online", JSONObject().put("online", online))
    }

    /** The vehicle checks on record for this driver. */
    suspend fun vehicleChecks(): JSONArray =
        api.get("/haul/driver/vehicle-checks") as JSONArray

    /** Files a vehicle check. The odometer reading and non-blank notes are sent only when given. */
    suspend fun submitVehicleCheck(items: JSONArray, odometerKm: Int?, notes: String?) {
        val body = JSONObject().put("items", items)
        // Only null is left out, so a reading of 0 is still sent.
        odometerKm?.let { body.put("odometerKm", it) }
        if (!notes.isNullOrBlank()) body.put("notes", notes)
        api.post("/haul/driver/vehicle-checks", body)
    }

    /** The driver's vehicle expenses. */
    suspend fun expenses(): JSONObject = api.get("/haul/driver/expenses") as JSONObject

    /** Logs a vehicle expense; the optional fields are sent only when given. */
    suspend fun addExpense(
        kind: String, amount: Double, litres: Double?, odometerKm: Int?,
        receiptRef: String?, note: String?,
    ) {
        // JSONObject.put rejects NaN or infinite numbers, so such an amount or litres value throws
        // before any request is made.
        val body = JSONObject().put("kind", kind).put("amount", amount)
        litres?.let { body.put("litres", it) }
        odometerKm?.let { body.put("odometerKm", it) }
        // An empty receiptRef is still sent, whereas a blank note is dropped.
        receiptRef?.let { body.put("receiptRef", it) }
        if (!note.isNullOrBlank()) body.put("note", note)
        api.post("/haul/driver/expenses", body)
    }

    /** The vehicle's maintenance log. */
    suspend fun maintenance(): JSONArray =
        api.get("/haul/driver/maintenance") as JSONArray

    /** Reports a vehicle fault with its category and severity, and a photo reference when given. */
    suspend fun reportFault(category: String, severity: String, description: String, photoRef: String?) {
        val body = JSONObject()
            .put("category", category)
            .put("severity", severity)
            .put("description", description)
        photoRef?.let { body.put("photoRef", it) }
        api.post("/haul/driver/maintenance", body)
    }

    /** The driver's work areas. */
    suspend fun areas(): JSONObject =
        api.get("/haul/driver/areas") as JSONObject

    /** Adds a work area. */
    suspend fun addArea(area: String) {
        api.post("/haul/driver/areas", JSONObject().put("area", area))
    }

    suspend fun removeArea(id: String) {
        api.delete("/haul/driver/areas/$id")
    }

    /** Adds [area] (a hotspot or a typed town) to the driver's areas and returns the areas as they then stand. */
    suspend fun areaLoads(area: String): JSONObject {
        addArea(area)
        return areas()
    }

    /** The driver's messages. */
    suspend fun messages(): JSONArray =
        api.get("/haul/driver/messages") as JSONArray

    /** Sends a message. */
    suspend fun sendMessage(body: String) {
        api.post("/haul/driver/messages", JSONObject().put("body", body))
    }

    /** The driver's earnings summary. */
    suspend fun earnings(): JSONObject =
        api.get("/haul/driver/earnings") as JSONObject

    /** Raises an SOS panic with the driver's position. */
    suspend fun panic(lat: Double, lng: Double) {
        // This posts to the shared SOS path, not under /haul/driver.
        api.post("/sos/panic", JSONObject().put("latitude", lat).put("longitude", lng))
    }
}

// A string value, or null when the key is missing, null or blank.
internal fun JSONObject.optNonBlankString(key: String): String? =
    if (!has(key) || isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

// A number, or null when the key is missing or null.
internal fun JSONObject.optNullableDouble(key: String): Double? =
    if (!has(key) || isNull(key)) null else optDouble(key)

/**
 * time, lat and lng come back null when absent. The other fields become empty strings, so a stop
 * without coordinates is never placed at 0,0.
 */
private fun stopOf(o: JSONObject) = HomeStop(
    loadId = o.optString("loadId"),
    kind = o.optString("kind"),
    time = o.optNonBlankString("time"),
    place = o.optString("place"),
    address = o.optString("address"),
    lat = o.optNullableDouble("lat"),
    lng = o.optNullableDouble("lng"),
    state = o.optString("state"),
)

/*
 * Wraps the driver side of the hauling API on top of apiClient. It turns the board and job-list
 * JSON into HaulBoard and HaulJob models and posts take, offer, withdraw, start and location
 * actions. deliver first uploads any photo and signature through upload, which asks for a storage
 * URL and then PUTs the bytes to it. Only after that does it record the delivery with the returned
 * object keys. Photos are first run through shrinkJpeg. The class holds no state besides
 * apiClient.
 */
package za.co.raltevex.urbanflowhauling.service

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import za.co.raltevex.urbanflowhauling.data.ApiClient
import za.co.raltevex.urbanflowhauling.data.ApiException

/**
 * Driver hauling calls — marketplace board + offers, jobs, delivery.
 */
class HaulService(private val apiClient: ApiClient) {

    /**
     * The response must be a JSON object, or the cast throws. A missing "loads" array gives an
     * empty list, and a missing mode defaults to "DIRECT". A load without "id" makes getString
     * throw, which fails the whole board.
     */
    suspend fun board(): HaulBoard {
        val r = apiClient.get("/haul/driver/board") as JSONObject
        val items = r.optJSONArray("loads") ?: JSONArray()
        return HaulBoard(
            mode = r.optString("mode", "DIRECT"),
            company = r.optNonBlankString("company"),
            fleet = r.optNonBlankString("fleet"),
            vehicle = r.optNonBlankString("vehicle"),
            loads = (0 until items.length()).map { i ->
                val o = items.getJSONObject(i)
                // When the driver has no offer on this load, mine is null, so myOfferId and
                // myOfferAmount both end up null.
                val mine = o.optJSONObject("myOffer")
                HaulBoardLoad(
                    id = o.getString("id"),
                    from = o.optString("from"),
                    to = o.optString("to"),
                    fromLat = o.optNullableDouble("fromLat"),
                    fromLng = o.optNullableDouble("fromLng"),
                    distanceKm = o.optNullableDouble("distanceKm"),
                    vehicleClass = o.optNonBlankString("vehicleClass"),
                    weightKg = o.optNullableDouble("weightKg"),
                    cargoType = o.optString("cargoType"),
                    cargoDescription = o.optNonBlankString("cargoDescription"),
                    dangerous = o.optBoolean("dangerous"),
                    pickupDate = o.optNonBlankString("pickupDate"),
                    quotedPrice = o.optNullableDouble("quotedPrice"),
                    instantBook = o.optBoolean("instantBook"),
                    tooHeavy = o.optBoolean("tooHeavy"),
                    offerCount = o.optInt("offerCount"),
                    myOfferId = mine?.optNonBlankString("id"),
                    myOfferAmount = mine?.optNullableDouble("bidAmount"),
                )
            },
        )
    }

    suspend fun take(loadId: String) {
        apiClient.post("/haul/driver/loads/$loadId/take")
    }

    /**
     * The amount is always sent. Notes that are null or blank are left out of the body entirely
     * rather than sent empty.
     */
    suspend fun offer(loadId: String, amount: Double, notes: String?) {
        val body = JSONObject().put("amount", amount)
        if (!notes.isNullOrBlank()) body.put("notes", notes)
        apiClient.post("/haul/driver/loads/$loadId/offer", body)
    }

    suspend fun withdraw(offerId: String) {
        apiClient.post("/haul/driver/offers/$offerId/withdraw")
    }

    /**
     * Unlike board, this endpoint must return a bare JSON array. Missing agreedRate and net fall
     * back to 0.0, and a missing customer falls back to "Customer".
     */
    suspend fun jobs(): List<HaulJob> {
        val arr = apiClient.get("/haul/driver/jobs") as JSONArray
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // deliveredTo is null unless the job carries a "delivered" object with a non-blank
            // recipient name.
            val delivered = o.optJSONObject("delivered")
            HaulJob(
                id = o.getString("id"),
                reference = o.optString("reference"),
                status = o.optString("status"),
                from = o.optString("from"),
                to = o.optString("to"),
                fromLat = o.optNullableDouble("fromLat"),
                fromLng = o.optNullableDouble("fromLng"),
                toLat = o.optNullableDouble("toLat"),
                toLng = o.optNullableDouble("toLng"),
                distanceKm = o.optNullableDouble("distanceKm"),
                weightKg = o.optNullableDouble("weightKg"),
                cargoType = o.optString("cargoType"),
                cargoDescription = o.optNonBlankString("cargoDescription"),
                pickupDate = o.optNonBlankString("pickupDate"),
                vehicle = o.optNonBlankString("vehicle"),
                customer = o.optString("customer", "Customer"),
                customerPhone = o.optNonBlankString("customerPhone"),
                waitingForPayment = o.optBoolean("waitingForPayment"),
                canStart = o.optBoolean("canStart"),
                canDeliver = o.optBoolean("canDeliver"),
                paidTo = o.optNonBlankString("paidTo"),
                agreedRate = o.optDouble("agreedRate", 0.0),
                net = o.optDouble("net", 0.0),
                deliveredTo = delivered?.optNonBlankString("recipientName"),
            )
        }
    }

    suspend fun start(loadId: String) {
        apiClient.post("/haul/driver/jobs/$loadId/start")
    }

    /** Shares a location fix of the load on the road with the customer. */
    suspend fun sendLocation(latitude: Double, longitude: Double) {
        apiClient.post("/haul/driver/location", JSONObject().put("latitude", latitude).put("longitude", longitude))
    }

    // — Delivery —

    /**
     * Upload a compressed proof photo (optional) and a signature-drawing PNG
     * (optional) to storage via the requested upload URL, then record the delivery
     * with the returned object keys. Skips the uploads when no media is provided.
     */
    suspend fun deliver(
        loadId: String,
        recipientName: String,
        notes: String?,
        photo: ByteArray?,
        signaturePng: ByteArray?,
    ) {
        // 1. Upload media (only what's present), collecting object keys.
        val photoKey = photo?.let { upload("PROOF_OF_DELIVERY", "image/jpeg", shrinkJpeg(it)) }
        // Uploads run one after another, photo then signature. If either throws, the exception
        // propagates and no delivery is recorded, but a photo that was already uploaded stays in
        // storage.
        val signatureKey = signaturePng?.let { upload("SIGNATURE", "image/png", it) }

        // 2. Record the delivery.
        val body = JSONObject().put("recipientName", recipientName)
        if (!notes.isNullOrBlank()) body.put("notes", notes)
        // The refs are added only for media that was actually uploaded, so a delivery with neither
        // carries just the recipient name and optional notes.
        if (photoKey != null) body.put("photoRef", photoKey)
        if (signatureKey != null) body.put("signatureRef", signatureKey)

        apiClient.post("/haul/driver/jobs/$loadId/deliver", body)
    }

    /**
     * Request an upload URL, then PUT [bytes] to it directly. Returns the
     * object key to reference in the delivery call. Uses OkHttp directly for the
     * storage PUT.
     */
    suspend fun upload(purpose: String, contentType: String, bytes: ByteArray): String {
        val req = JSONObject().put("purpose", purpose).put("contentType", contentType)
        // The reply must be an object holding both uploadUrl and objectKey. If either is missing,
        // getString throws before any bytes are sent.
        val r = apiClient.post("/uploads/request-url", req) as JSONObject
        val uploadUrl = r.getString("uploadUrl")
        val objectKey = r.getString("objectKey")

        // execute() blocks, so the PUT is moved onto the IO dispatcher. It goes straight to
        // uploadUrl through a new OkHttpClient, not through apiClient.
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(uploadUrl)
                .put(bytes.toRequestBody(contentType.toMediaType()))
                .build()
            val client = OkHttpClient()
            // use closes the response body. Any non-2xx status throws ApiException with that
            // status code, so objectKey is returned only after a successful PUT.
            client.newCall(request).execute().use { res ->
                if (!res.isSuccessful) throw ApiException(res.code, "Upload to storage failed")
            }
        }
        return objectKey
    }

    /**
     * Downscales a JPEG to a sane proof-of-delivery size (long edge below 1600px
     * after power-of-two sampling, JPEG quality 80) and bakes in the EXIF rotation.
     * Best-effort: an undecodable image or any failure keeps the original bytes.
     */
    suspend fun shrinkJpeg(bytes: ByteArray): ByteArray = withContext(Dispatchers.Default) {
        // Any exception inside this block is caught, and the original bytes are returned instead.
        runCatching {
            // Decode bounds only to pick an inSampleSize.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            val longEdge = max(bounds.outWidth, bounds.outHeight)
            var sample = 1
            // Integer division keeps doubling while the next halving would still be at least 1600.
            // For a 4000px long edge, 4000/2=2000 passes and 4000/4=1000 stops, so sample=2 and
            // the image decodes at about 2000px. For 3000px, 3000/2=1500 fails, so sample stays 1.
            // Unreadable bounds leave outWidth and outHeight at -1, which also gives sample 1.
            while (longEdge / (sample * 2) >= 1600) sample *= 2

            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            // decodeByteArray returns null for data it cannot decode, and then the untouched input
            // is returned.
            val src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) ?: return@runCatching bytes

            // Honor EXIF orientation so the photo isn't uploaded sideways.
            val exif = ExifInterface(ByteArrayInputStream(bytes))
            // Only the three pure rotations are handled. Mirrored or transposed orientations fall
            // through to 0 and are compressed unrotated.
            val degrees = when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
            val rotated: Bitmap = if (degrees == 0f) src else {
                val m = Matrix().apply { postRotate(degrees) }
                // Rotating by 90 or 270 swaps the output width and height. The filter flag smooths
                // the resampling.
                Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
            }

            val out = ByteArrayOutputStream()
            rotated.compress(Bitmap.CompressFormat.JPEG, 80, out)
            // Skipping src when it is the same object as rotated keeps a single bitmap from being
            // recycled twice. Both are released only after compress has written out.
            if (rotated != src) src.recycle()
            rotated.recycle()
            out.toByteArray()
        }.getOrElse { bytes }
    }
}

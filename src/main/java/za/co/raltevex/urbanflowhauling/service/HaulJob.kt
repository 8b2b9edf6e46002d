package za.co.raltevex.urbanflowhauling.service

/**
 * A load assigned to the driver, from pickup to delivery. Coordinates, distance, weight and the
 * optional texts may be null; deliveredTo is the recipient once the job is delivered.
 */
data class HaulJob(
    val id: String,
    val reference: String,
    val status: String,
    val from: String,
    val to: String,
    val fromLat: Double?,
    val fromLng: Double?,
    val toLat: Double?,
    val toLng: Double?,
    val distanceKm: Double?,
    val weightKg: Double?,
    val cargoType: String,
    val cargoDescription: String?,
    val pickupDate: String?,
    val vehicle: String?,
    val customer: String,
    val customerPhone: String?,
    val waitingForPayment: Boolean,
    val canStart: Boolean,
    val canDeliver: Boolean,
    val paidTo: String?,
    val agreedRate: Double,
    val net: Double,
    val deliveredTo: String?,
)

package za.co.raltevex.urbanflowhauling.service

/** The driver's vehicle, as shown on the home screen. */
data class HomeVehicle(
    val registration: String,
    val make: String,
    val model: String,
    val capacityKg: Double?,
    val roadworthy: Boolean,
    val licensed: Boolean,
    val insured: Boolean,
)

package za.co.raltevex.urbanflowhauling.service

/** A stop of a load, as shown on the home screen. */
data class HomeStop(
    val loadId: String,
    val kind: String,
    val time: String?,
    val place: String,
    val address: String,
    val lat: Double?,
    val lng: Double?,
    val state: String,
)

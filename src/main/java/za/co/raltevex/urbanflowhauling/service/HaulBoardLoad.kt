/*
 * Describes one load on the board: its route, cargo, price, booking flags, offer count and the
 * viewer's own standing offer.
 */
package za.co.raltevex.urbanflowhauling.service

data class HaulBoardLoad(
    val id: String,
    val from: String,
    val to: String,
    val fromLat: Double?,
    val fromLng: Double?,
    val distanceKm: Double?,
    val vehicleClass: String?,
    val weightKg: Double?,
    val cargoType: String,
    val cargoDescription: String?,
    val dangerous: Boolean,
    val pickupDate: String?,
    val quotedPrice: Double?,
    val instantBook: Boolean,
    val tooHeavy: Boolean,
    val offerCount: Int,
    val myOfferId: String?,          // my standing offer on this load (null = none yet)
    val myOfferAmount: Double?,
)

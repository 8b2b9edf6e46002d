/*
 * Groups a board mode and optional company, fleet and vehicle with its loads.
 */
package za.co.raltevex.urbanflowhauling.service

data class HaulBoard(
    val mode: String,
    val company: String?,
    val fleet: String?,
    val vehicle: String?,
    val loads: List<HaulBoardLoad>,
)

/*
 * Gathers in one immutable value a person's identity and mode, company and online state, clearance
 * result with reasons, unread count, check status, stops and vehicle.
 */
package za.co.raltevex.urbanflowhauling.service

/**
 * All properties are val, so changing one field means calling copy(...). Equality and hashCode
 * compare every field, including both lists.
 */
data class HaulHome(
    val name: String,
    val firstName: String?,
    val phone: String?,
    val mode: String,

    val company: String?,
    val fleet: String?,
    val online: Boolean,

    val clearedOk: Boolean,
    val clearedTitle: String,
    val clearedDetail: String,
    val clearedReasons: List<String>,

    val unreadMessages: Int,
    val checkedToday: Boolean,
    val lastCheckPassed: Boolean?,

    val stops: List<HomeStop>,
    val next: HomeStop?,
    val vehicle: HomeVehicle?
)

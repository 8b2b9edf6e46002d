/*
 * Sends an offer on a load with the load's id, the given value and the notes text with leading and
 * trailing spaces removed.
 */
package za.co.raltevex.urbanflowhauling.screens

import androidx.compose.runtime.MutableState
import za.co.raltevex.urbanflowhauling.service.HaulBoardLoad
import za.co.raltevex.urbanflowhauling.service.HaulService

internal suspend fun offerLoad(
    service: HaulService,
    load: HaulBoardLoad,
    value: Double?,
    notes: MutableState<String>,
) {
    // A null value throws here, before the service is called.
    service.offer(load.id, value!!, notes.value.trim())
}

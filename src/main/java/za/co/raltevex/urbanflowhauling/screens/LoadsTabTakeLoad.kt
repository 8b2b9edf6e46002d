/*
 * Takes a board load by its id; any service error propagates to the caller.
 */
package za.co.raltevex.urbanflowhauling.screens

import za.co.raltevex.urbanflowhauling.service.HaulBoardLoad
import za.co.raltevex.urbanflowhauling.service.HaulService

internal suspend fun takeLoad(service: HaulService, load: HaulBoardLoad) {
    service.take(load.id)
}

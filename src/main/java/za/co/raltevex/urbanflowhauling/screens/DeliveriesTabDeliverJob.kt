/*
 * Records the delivery through the service, then re-reads all jobs and stops location tracking
 * once none has status IN_TRANSIT.
 */
package za.co.raltevex.urbanflowhauling.screens

import android.content.Context

import za.co.raltevex.urbanflowhauling.service.HaulJob
import za.co.raltevex.urbanflowhauling.service.HaulService
import za.co.raltevex.urbanflowhauling.service.TripLocationService

internal suspend fun deliverJob(
    service: HaulService, job: HaulJob,
    name: String, notes: String?, photo: ByteArray?, signature: ByteArray?,
    context: Context,
) {
    // If deliver throws, the error reaches the caller and the tracking check below is skipped.
    service.deliver(job.id, name, notes, photo, signature)
    // Stop GPS tracking when no trips are still on the road.
    val stillInTransit = service.jobs().any { it.status == "IN_TRANSIT" }
    if (!stillInTransit) TripLocationService.stop(context)
}

/*
 * Marks the job started through the service, then begins location tracking, handing the permission
 * launcher on to startTracking.
 */
package za.co.raltevex.urbanflowhauling.screens

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher

import za.co.raltevex.urbanflowhauling.service.HaulJob
import za.co.raltevex.urbanflowhauling.service.HaulService

internal suspend fun startJob(
    service: HaulService, job: HaulJob, context: Context,
    trackPermission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) {
    // If start throws, tracking is never begun.
    service.start(job.id)
    startTracking(context, trackPermission)
}

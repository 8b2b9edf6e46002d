/*
 * Renders one lazy-list row by casting the entry at index to HaulJob and showing it through
 * JobContent inside a CardBox. The busy, start-confirmation and delivery-target states are passed
 * through unchanged, so every row shares them.
 */
package za.co.raltevex.urbanflowhauling.screens

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import za.co.raltevex.urbanflowhauling.service.HaulJob
import za.co.raltevex.urbanflowhauling.widgets.CardBox

@Composable
internal fun LazyItemScope.DeliveriesTabItemContent(
    index: Int,
    items: List<Any>,
    context: Context,
    busy: MutableState<Boolean>,
    confirmStart: MutableState<HaulJob?>,
    deliverFor: MutableState<HaulJob?>,
) {
    // Any entry that is not a HaulJob throws ClassCastException here.
    val job = items[index] as HaulJob
    CardBox(content = {
        JobContent(
            confirmStart = confirmStart,
            job = job,
            context = context,
            deliverFor = deliverFor,
            busy = busy
        )
    })
}

/*
 * Shows a muted 13sp line whose text depends on board.mode. A second line naming the vehicle
 * follows only when board.vehicle is set.
 */
package za.co.raltevex.urbanflowhauling.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import za.co.raltevex.urbanflowhauling.i18n.tr
import za.co.raltevex.urbanflowhauling.service.HaulBoard
import za.co.raltevex.urbanflowhauling.ui.UF

// Tells the driver who they take loads for, and shows their vehicle if one is set.
@Composable
internal fun LazyItemScope.LoadsTabBoardNote(board: HaulBoard) {
    // FLEET fills {0} with the fleet name, or a translated generic phrase when fleet is null.
    // COMPANY fills it with board.company. Any other mode, including unknown values, gets the
    // own-vehicle text.
    val line = when (board.mode) {
        "FLEET" -> tr("You drive for {0}. Your fleet office takes loads and assigns them to you; they show under Deliveries.", board.fleet ?: tr("a fleet"))
        "COMPANY" -> tr("You take loads as {0}. Payment goes to your company, less the 12% platform fee.", board.company)
        else -> tr("Small moves you can do with your own vehicle. You are paid the price less the 12% platform fee.")
    }
    Text(line, color = UF.muted, fontSize = 13.sp)
    // Copied to a local so the null check smart-casts it for tr.
    val vehicle = board.vehicle
    if (vehicle != null) {
        Text(
            tr("Your vehicle: {0}", tr(vehicle)),
            color = UF.muted, fontSize = 13.sp,
        )
    }
}

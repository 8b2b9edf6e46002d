/*
 * Captures what one withdraw click needs. On invoke it hands these to loadsAct with a success
 * message and a lambda that withdraws the offer.
 */
package za.co.raltevex.urbanflowhauling.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import za.co.raltevex.urbanflowhauling.i18n.tr
import za.co.raltevex.urbanflowhauling.service.HaulBoard
import za.co.raltevex.urbanflowhauling.service.HaulBoardLoad
import za.co.raltevex.urbanflowhauling.service.HaulService

/**
 * Click handler that withdraws this driver's offer through the shared loadsAct flow, with busy,
 * board and error state.
 */
internal class LoadsTabWithdrawAction(
    private val service: HaulService,
    private val load: HaulBoardLoad,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val busy: MutableState<Boolean>,
    private val board: MutableState<HaulBoard?>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The message is translated at click time. The offer id is read only when loadsAct runs
        // the lambda, and myOfferId must be non-null then.
        loadsAct(scope, snackbar, busy, service, board, error, tr("Offer withdrawn")) { service.withdraw(load.myOfferId!!) }
    }
}

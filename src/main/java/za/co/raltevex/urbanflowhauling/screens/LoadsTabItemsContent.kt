/*
 * Draws one item of a lazy list of board loads. It passes the shared scope, service, snackbar and
 * the mutable busy, board, error and offer states unchanged to a row built for that load.
 */
package za.co.raltevex.urbanflowhauling.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import za.co.raltevex.urbanflowhauling.service.HaulBoard
import za.co.raltevex.urbanflowhauling.service.HaulBoardLoad
import za.co.raltevex.urbanflowhauling.service.HaulService
import za.co.raltevex.urbanflowhauling.widgets.CardBox

internal class LoadsTabItemsContent(
    private val items: List<*>,
    private val scope: CoroutineScope,
    private val service: HaulService,
    private val snackbar: SnackbarHostState,
    private val busy: MutableState<Boolean>,
    private val board: MutableState<HaulBoard?>,
    private val error: MutableState<String?>,
    private val offerFor: MutableState<HaulBoardLoad?>,
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope, index: Int) {
    // The cast throws if the element at this index is not a HaulBoardLoad, so the list must hold
    // only loads.
    val load = items.get(index) as HaulBoardLoad
    // Each board load is shown inside a card
    CardBox {
      LoadsTabRowContent(load, scope, service, snackbar, busy, board, error, offerFor).Content()
    }
  }
}

package za.co.raltevex.urbanflowhauling.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope
import za.co.raltevex.urbanflowhauling.i18n.tr
import za.co.raltevex.urbanflowhauling.service.HaulBoard
import za.co.raltevex.urbanflowhauling.service.HaulBoardLoad
import za.co.raltevex.urbanflowhauling.service.HaulService
import za.co.raltevex.urbanflowhauling.ui.UF
import za.co.raltevex.urbanflowhauling.widgets.rand

// The small parts of the Loads and Deliveries tabs: their texts and the card actions.

@Composable
internal fun EmptyLoadsNote() =
    Text(tr("No open loads right now. Add Service Areas on Home to be told when one comes up."), color = UF.muted)

/** Opens the offer dialog for [load]. */
internal fun OpenOffer(load: HaulBoardLoad, offerFor: MutableState<HaulBoardLoad?>): () -> Unit = { offerFor.value = load }

/** Books [load] at its quoted price through the shared loadsAct flow. */
internal fun InstantBook(
    service: HaulService, load: HaulBoardLoad, scope: CoroutineScope, snackbar: SnackbarHostState,
    busy: MutableState<Boolean>, board: MutableState<HaulBoard?>, error: MutableState<String?>,
): () -> Unit = {
    loadsAct(scope, snackbar, busy, service, board, error, tr("The load is yours. See Deliveries.")) { takeLoad(service, load) }
}

@Composable
internal fun InstantBookLabel(load: HaulBoardLoad) = Text(tr("Take it {0}", rand(load.quotedPrice)), fontWeight = FontWeight.Bold)

@Composable internal fun OfferDialogTitle() = Text(tr("Make an offer"))
@Composable internal fun AmountLabel() = Text(tr("Your price (R, incl. VAT)"))
@Composable internal fun NotesLabel() = Text(tr("Note to the customer (optional)"))
@Composable internal fun OfferSendLabel() = Text(tr("Send offer"))
@Composable internal fun OfferCancelLabel() = Text(tr("Cancel"))

@Composable internal fun StartTripTitle() = Text(tr("Goods collected?"))
@Composable internal fun StartTripText() =
    Text(tr("Only confirm once the goods are loaded on your vehicle. The customer is told the load is on the road."))
@Composable internal fun StartTripLabel() = Text(tr("Yes, start trip"))
@Composable internal fun TripCancelLabel() = Text(tr("Cancel"))

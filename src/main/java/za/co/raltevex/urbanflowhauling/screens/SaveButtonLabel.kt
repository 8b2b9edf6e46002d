package za.co.raltevex.urbanflowhauling.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import za.co.raltevex.urbanflowhauling.i18n.tr

// label of the save-expense button; shows progress while saving
@Composable fun RowScope.SaveButtonLabel(busy: MutableState<Boolean>) =
    Text(if (busy.value) tr("Saving…") else tr("Save expense"), fontWeight = FontWeight.Bold)

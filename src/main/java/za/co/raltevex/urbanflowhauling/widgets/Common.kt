package za.co.raltevex.urbanflowhauling.widgets

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * A null content description means accessibility services do not announce this icon.
 */
val backIcon = @Composable {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack, null, tint = Color.White
    )
}

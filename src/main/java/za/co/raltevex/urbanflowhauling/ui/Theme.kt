/*
 * Wraps app content in a Material 3 light theme coloured from the UF palette, inside a density
 * whose font scale is capped at 1.0.
 */
package za.co.raltevex.urbanflowhauling.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

@Composable
fun HaulingTheme(content: @Composable () -> Unit) {
    val base = LocalDensity.current
    // Keep the density but never let the system font scale enlarge text beyond 1.0
    val capped = Density(
        density = base.density,
        fontScale = base.fontScale.coerceAtMost(1.0f)
    )
    // Everything inside, Material components included, resolves sp through this density, so a
    // system scale of 1.3 renders as 1.0 while 0.85 stays 0.85.
    CompositionLocalProvider(LocalDensity provides capped) {
        MaterialTheme(
            colorScheme = lightColorScheme(
                primary = UF.green,
                secondary = UF.navy,
                background = UF.bg,
                surface = Color.White
            ),
            content = content
        )
    }
}

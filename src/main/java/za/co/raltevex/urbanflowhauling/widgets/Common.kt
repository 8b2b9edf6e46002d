/*
 * Shared Compose widgets that screens combine into layouts; they take colours from the UF palette
 * or plain white and fix their own sizes, corner radii and padding, so callers pass only content,
 * colours and callbacks.
 */
package za.co.raltevex.urbanflowhauling.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import za.co.raltevex.urbanflowhauling.ui.UF

/**
 * Stored as a composable lambda value, so it is invoked as backIcon() from inside a composable
 * scope, as BackBar does.
 */
val backIcon = @Composable {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack, null, tint = Color.White
    )
}

/**
 * Text of at most [maxLines] lines that starts at [size] and, with [shrink], steps its size down
 * (to half at most) while it overflows; without it, overflow is cut with an ellipsis.
 */
@Composable
fun FitText(
    text: CharSequence, size: TextUnit, color: Color, weight: FontWeight? = null,
    maxLines: Int = 1, align: TextAlign = TextAlign.Start, shrink: Boolean = true,
) {
    // Keyed on text and size, so new text or a new starting size resets the shrunk value, while it
    // otherwise survives recompositions.
    var fontSize by remember(text, size) { mutableStateOf(size) }
    // Each overflowing layout multiplies the size by 0.9, which triggers another layout, until it
    // fits or is no longer above half: from 20sp it goes 18, 16.2, 14.58, 13.12, 11.81, 10.63,
    // then stops at 9.57.
    Text(
        text as? AnnotatedString ?: AnnotatedString(text.toString()),
        color = color, fontSize = fontSize, fontWeight = weight, maxLines = maxLines,
        softWrap = maxLines > 1, textAlign = align, overflow = TextOverflow.Ellipsis,
        onTextLayout = { if (shrink && it.hasVisualOverflow && fontSize.value > size.value / 2) fontSize *= 0.9f },
    )
}

/** A white rounded card. */
@Composable
fun CardBox(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Clip precedes background so the white fill follows the 14dp corners, and padding comes last
    // so content sits inside the fill.
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White).padding(14.dp),
        content = content,
    )
}

/** The navy top bar of a sub-screen: the back arrow and the title. */
@Composable
fun BackBar(title: String, onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth().background(UF.navy).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { backIcon() }
        Text(title, color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** A small label in [color] on a light tint of it. */
@Composable
fun Chip(text: String, color: Color) {
    // The tint is the given colour at 12% alpha, clipped first so it forms a 20dp-rounded pill.
    Text(
        text, color = color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(color.copy(alpha = 0.12f))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

/*
 * Renders the delivery confirmation form for one haul job, with the receiver name, a photo
 * preview, a finger-drawn signature pad and optional notes. Every input lives in state objects
 * passed in by the caller, so this composable only reads and writes them, and the caller keeps the
 * values across recompositions. Drag gestures build the stroke being drawn in current and move it
 * into strokes when the drag ends, and the Canvas redraws both on each change. On submit, the
 * trimmed name, the notes (or null if blank), the photo bytes and the result of signaturePng over
 * strokes and padSize go to onSubmit.
 */
package za.co.raltevex.urbanflowhauling.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import za.co.raltevex.urbanflowhauling.i18n.tr
import za.co.raltevex.urbanflowhauling.service.HaulJob
import za.co.raltevex.urbanflowhauling.ui.UF
import za.co.raltevex.urbanflowhauling.widgets.shortPlace

/**
 * takePhoto and onDismiss are only invoked from buttons, so any change to photo after a capture
 * has to come from the caller writing into the photo state it passed in.
 */
@Composable
internal fun DeliverDialogContent(
    job: HaulJob,
    name: MutableState<String>,
    notes: MutableState<String>,
    photo: MutableState<ByteArray?>,
    strokes: SnapshotStateList<List<Offset>>,
    current: MutableState<List<Offset>>,
    padSize: MutableState<IntSize>,
    takePhoto: () -> Unit,
    onSubmit: (String, String?, ByteArray?, ByteArray?) -> Unit,
    onDismiss: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            tr("Confirm delivery"),
            color = UF.navy,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        Text(shortPlace(job.to), color = UF.muted)
        Spacer(Modifier.height(14.dp))
        OutlinedTextField(
            value = name.value,
            onValueChange = { name.value = it.take(80) },
            label = { Text(tr("Receiver name")) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(14.dp))
        Text(tr("Photo of the goods at delivery"), fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        val pic = photo.value
        if (pic != null) {
            // Decode a downsampled preview to keep memory use low
            val bmp = remember(pic) {
                BitmapFactory.decodeByteArray(pic, 0, pic.size, BitmapFactory.Options().apply {
                    // A sample size of 8 keeps every eighth pixel on each axis, so a 4000x3000
                    // photo decodes to 500x375, which is 1/64 of the pixels.
                    inSampleSize = 8
                })?.asImageBitmap()
            }
            // decodeByteArray yields null for bytes it cannot decode, and then no preview is drawn
            // and only the retake button appears.
            if (bmp != null) Image(
                bmp, null,
                Modifier
                    .fillMaxWidth()
                    .height(180.dp)
                    .clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Crop
            )
            TextButton(onClick = takePhoto) { Text(tr("Retake photo")) }
        } else {
            OutlinedButton(onClick = takePhoto, modifier = Modifier.fillMaxWidth()) { Text(tr("Take photo")) }
        }
        Spacer(Modifier.height(14.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(tr("Customer signs here"), fontWeight = FontWeight.SemiBold)
            // Both the finished strokes and the one in progress are dropped, so the placeholder
            // returns and canSubmit turns false unless a photo is present.
            TextButton(onClick = { strokes.clear(); current.value = emptyList() }) { Text(tr("Clear")) }
        }
        // Signature pad: finished strokes plus the one being drawn
        Box(
            Modifier
                .fillMaxWidth()
                .height(180.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White)
                .border(1.dp, Color(0xFFCBD5E1), RoundedCornerShape(12.dp))
                .onSizeChanged { padSize.value = it }
                .pointerInput(Unit) {
                    // The first touch point starts the stroke, and the stroke moves into strokes
                    // only when the drag ends or is cancelled. Until then it lives only in current.
                    detectDragGestures(
                        onDragStart = { current.value = listOf(it) },
                        onDragEnd = {
                            strokes.add(current.value)
                            current.value = emptyList()
                        },
                        onDragCancel = {
                            strokes.add(current.value)
                            current.value = emptyList()
                        }
                    ) { change, _ ->
                        change.consume()
                        // Assigning a new list rather than mutating the old one makes the state
                        // change observable, so the Canvas redraws with each new point.
                        current.value = current.value + change.position
                    }
                }
        ) {
            Canvas(Modifier.fillMaxSize()) {
                (strokes + listOf(current.value)).forEach { s ->
                    if (s.size > 1) {
                        val p = Path().apply {
                            moveTo(s[0].x, s[0].y)
                            // Consecutive touch points are joined by straight segments, and the
                            // round cap and join soften the corners between them.
                            for (i in 1 until s.size) lineTo(s[i].x, s[i].y)
                        }
                        drawPath(
                            p, Color.Black,
                            style = Stroke(width = 6f, cap = StrokeCap.Round, join = StrokeJoin.Round)
                        )
                    }
                }
            }
            // The hint shows only when there are no finished strokes and none in progress, so it
            // disappears as soon as a drag starts.
            if (strokes.isEmpty() && current.value.isEmpty()) {
                Text(
                    tr("Sign with your finger"), color = Color(0xFFCBD5E1),
                    modifier = Modifier.align(Alignment.Center)
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        OutlinedTextField(
            value = notes.value,
            onValueChange = { notes.value = it.take(300) },
            label = { Text(tr("Notes (optional)")) },
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(18.dp))
        // The name counts after trimming, so " Jo " passes as "Jo" with length 2 while "J" fails.
        // Either a photo or at least one finished stroke is enough.
        val canSubmit =
            name.value.trim().length >= 2 && (photo.value != null || strokes.isNotEmpty())
        Button(
            onClick = {
                onSubmit(
                    name.value.trim(),
                    notes.value.trim().ifBlank { null },
                    photo.value,
                    signaturePng(strokes, padSize)
                )
            },
            enabled = canSubmit,
            colors = ButtonDefaults.buttonColors(containerColor = UF.green),
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
        ) { Text(tr("Confirm delivery")) }
        // The hint appears only while the button is disabled and names both conditions that
        // canSubmit checks.
        if (!canSubmit) Text(
            tr("Enter the name and add a photo or signature."),
            color = UF.muted,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 6.dp)
        )
        // Cancel only calls onDismiss and leaves the caller's state as it is, so reopening with
        // the same state objects shows the earlier input.
        TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text(tr("Cancel")) }
    }
}

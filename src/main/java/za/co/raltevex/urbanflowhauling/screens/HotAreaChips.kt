/*
 * Renders each entry of a hot-area JSON array as a white rounded chip in the caller's flow row. A
 * tap passes a suspend call to app.areaLoads for that area to act, which runs it and handles the
 * returned JSONObject. Reading busy.value during composition recomposes the chips when it changes.
 */
package za.co.raltevex.urbanflowhauling.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.json.JSONArray
import org.json.JSONObject

import za.co.raltevex.urbanflowhauling.service.HaulAppService
import za.co.raltevex.urbanflowhauling.ui.UF

// One chip per hot area ("area · loads"); tapping runs the area request through [act] unless busy.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.HotAreaChips(
    hot: JSONArray,
    app: HaulAppService,
    busy: MutableState<Boolean>,
    act: (suspend () -> JSONObject) -> Unit,
) {
    // Loops by index because JSONArray is not iterable; an empty array renders no chips.
    for (i in 0 until hot.length()) {
        // getJSONObject throws if an entry is not an object, which aborts composition.
        val h = hot.getJSONObject(i)
        val areaName = h.optString("area")
        // optString and optInt fall back to "" and 0, so an entry with neither key shows " · 0".
        val chipLabel = "$areaName · ${h.optInt("loads")}"
        // Captures this iteration's areaName, so each chip requests its own area.
        val chipOnClick: () -> Unit = {
            act { app.areaLoads(areaName) }
        }
        Text(
            chipLabel,
            fontWeight = FontWeight.Medium,
            color = UF.navy,
            modifier =
                Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color.White)
                    .clickable(enabled = !busy.value, onClick = chipOnClick)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
        )
    }
}

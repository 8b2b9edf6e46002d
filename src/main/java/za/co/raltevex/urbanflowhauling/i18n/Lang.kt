package za.co.raltevex.urbanflowhauling.i18n

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

/**
 * App language, chosen at runtime inside the app.
 * Three options: English, Sesotho (st), isiZulu (zu). The chosen code persists in SharedPreferences.
 *
 * The current code is a Compose [State], so anything calling [tr] recomposes instantly when the
 * language changes — no restart needed.
 */
object Lang {
    val OPTIONS = listOf("en" to "English", "st" to "Sesotho", "zu" to "isiZulu")

    private const val PREFS = "uf_haul_prefs"

    /** Current code: "en", "st", or "zu". Reading it inside composition subscribes to changes. */
    var code: String by mutableStateOf("en")
        private set

    fun load(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        code = prefs.getString("lang", null) ?: run {
            // First run: match the device language if it's one we carry, else English.
            val device = Locale.getDefault().language // e.g. "st", "zu", "en"
            if (device == "st" || device == "zu") device else "en"
        }
    }

    fun set(context: Context, c: String) {
        // Codes not in OPTIONS are ignored, so set never stores an unsupported code.
        if (OPTIONS.any { it.first == c }) {
            code = c
            // The in-memory code changes first, so the UI recomposes at once. apply() writes to
            // disk in the background.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("lang", c).apply()
        }
    }
}

/**
 * Translate an English string for the current language, substituting {0}, {1}, … with [args].
 * Untranslated keys simply fall back to English, so a missing entry never breaks the UI.
 */
fun tr(en: String, vararg args: Any?): String {
    // Every code other than "st" or "zu", including "en", uses the English key unchanged.
    val map = when (Lang.code) {
        "st" -> ST
        "zu" -> ZU
        else -> null
    }
    // Placeholders are filled after lookup, so a translation must keep the same {n} markers as its
    // English key.
    var out = map?.get(en) ?: en
    // For example, tr("{0} of {1}", 3, 5) gives "3 of 5". A null argument becomes an empty string.
    args.forEachIndexed { i, a -> out = out.replace("{$i}", a?.toString() ?: "") }
    return out
}

package za.co.raltevex.urbanflowhauling.widgets

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import za.co.raltevex.urbanflowhauling.data.ApiException
import za.co.raltevex.urbanflowhauling.i18n.tr

private val SA = ZoneId.of("Africa/Johannesburg")

/** The back end's message for an API error; anything else gets the generic text. */
fun errText(e: Throwable): String =
    (e as? ApiException)?.message?.takeIf { it.isNotBlank() } ?: tr("Something went wrong. Try again.")

/** Rand amount with a space between thousands, e.g. "R1 250.00"; "R –" when there is none. */
fun rand(x: Double?): String =
    if (x == null || x.isNaN()) "R –" else "R" + String.format(Locale.US, "%,.2f", x).replace(',', ' ')

/** A date (or the date part of a timestamp) as "Fri 18 Dec"; anything else stays as it is. */
fun dayOf(s: String): String = try {
    LocalDate.parse(s.take(10)).format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH))
} catch (_: Exception) { s }

/** An ISO instant as date and time in South Africa; otherwise the raw text, cut to 16 characters. */
fun saDateTime(iso: String): String = try {
    Instant.parse(iso).atZone(SA).format(DateTimeFormatter.ofPattern("d MMM yyyy HH:mm", Locale.ENGLISH))
} catch (_: Exception) { iso.take(16).replace("T", " ") }

/** The first two parts of an address, e.g. "12 Main Rd, Germiston" of a full street address. */
fun shortPlace(address: String): String =
    address.split(",").map { it.trim() }.filter { it.isNotEmpty() }.take(2).joinToString(", ")

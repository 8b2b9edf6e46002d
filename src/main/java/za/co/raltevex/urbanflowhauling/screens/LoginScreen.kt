/*
 * Two-step phone sign-in screen built with Compose. The user enters a cellphone number, which is
 * normalised and passed to AuthService.requestCode; once that succeeds, the screen switches to a
 * code field whose button calls AuthService.verify and then HaulAppService.home before calling
 * onSignedIn. Whether sentTo is null decides which step is drawn, and busy disables the active
 * button while its coroutine runs. Both steps write to one shared error string shown under the
 * form, and a rejected home() check calls auth.logout() before showing its message.
 */
package za.co.raltevex.urbanflowhauling.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.launch

import za.co.raltevex.urbanflowhauling.R
import za.co.raltevex.urbanflowhauling.data.ApiException
import za.co.raltevex.urbanflowhauling.i18n.Lang
import za.co.raltevex.urbanflowhauling.i18n.tr
import za.co.raltevex.urbanflowhauling.service.AuthService
import za.co.raltevex.urbanflowhauling.service.HaulAppService
import za.co.raltevex.urbanflowhauling.service.normalizeSaPhone
import za.co.raltevex.urbanflowhauling.ui.UF
import za.co.raltevex.urbanflowhauling.widgets.errText

/** Sign-in with a phone number and a 6-digit code. */
@Composable
fun LoginScreen(auth: AuthService, app: HaulAppService, onSignedIn: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var phone by remember { mutableStateOf("") }
    // Holds the normalised number the code was requested for. Null means the phone step is shown.
    // It is set only after requestCode returns without throwing, so a failed request keeps the
    // user on the phone step.
    var sentTo by remember { mutableStateOf<String?>(null) }
    var code by remember { mutableStateOf("") }
    // Set at the start of each request coroutine and cleared in finally. The button therefore
    // becomes usable again after a success, an ApiException or any other exception.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier.fillMaxSize().background(Color.White).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(24.dp))
        Text(
            buildAnnotatedString {
                // Wordmark uses fixed brand colours.
                withStyle(SpanStyle(color = UF.navy)) { append("Urban") }
                withStyle(SpanStyle(color = UF.green)) { append("Flow") }
            },
            fontSize = 34.sp, fontWeight = FontWeight.ExtraBold,
        )
        Text(tr("Hauling Driver"), color = UF.navy, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(10.dp))

        // Language picker.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The loop variable code shadows the remembered code state inside this loop. Lang.code
            // == code compares the active language with this chip's own code, not with the typed
            // verification code.
            for ((code, label) in Lang.OPTIONS) {
                FilterChip(
                    selected = Lang.code == code,
                    onClick = { Lang.set(context, code) },
                    label = { Text(label) },
                )
            }
        }
        Spacer(Modifier.height(18.dp))

        // Hero banner, cropped to fill a rounded frame.
        Image(
            painterResource(R.drawable.haul_hero),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().aspectRatio(2.5544217f).clip(RoundedCornerShape(18.dp)),
            contentScale = ContentScale.Crop,
        )

        Spacer(Modifier.height(22.dp))

        if (sentTo == null) {
            Text(tr("Sign in with the number you use in the UrbanFlow Drive app."), color = UF.muted)
            Spacer(Modifier.height(10.dp))
            // Input is only capped at 16 characters, not filtered. Spaces or a leading +27 can be
            // typed freely, and normalizeSaPhone decides validity when the button is pressed.
            OutlinedTextField(
                value = phone, onValueChange = { phone = it.take(16) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(tr("Cellphone number")) },
                placeholder = { Text("082 123 4567") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true,
            )
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = {
                    val to = normalizeSaPhone(phone)
                    if (to == null) {
                        // return@Button leaves the onClick lambda, so no coroutine is launched for
                        // an unparseable number. The message stays until the next press that
                        // passes normalisation, which clears it.
                        error = tr("Enter a South African cellphone number, e.g. 082 123 4567"); return@Button
                    }
                    scope.launch {
                        busy = true; error = null
                        try { auth.requestCode(to); sentTo = to }
                        catch (e: ApiException) {
                            // A 404 from requestCode gets an account-specific message. Any other
                            // status goes through errText, and non-API exceptions are caught by
                            // the next handler.
                            error = if (e.statusCode == 404)
                                tr("No UrbanFlow account for this number. Sign up as a driver in the UrbanFlow Drive app first.")
                            else errText(e)
                        }
                        catch (e: Exception) { error = errText(e) }
                        finally { busy = false }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !busy,
                colors = ButtonDefaults.buttonColors(containerColor = UF.green),
            ) { Text(if (busy) tr("Sending…") else tr("Send code"), fontWeight = FontWeight.Bold) }
        } else {
            // {0} is filled with sentTo, so the prompt shows the normalised form of the number
            // rather than what was typed.
            Text(tr("Enter the 6-digit code sent to {0}.", sentTo), color = UF.muted)
            Spacer(Modifier.height(10.dp))
            // Non-digits are dropped before truncation. For example, pasting "12-34 56 78" keeps
            // "12345678" and then takes "123456".
            OutlinedTextField(
                value = code, onValueChange = { code = it.filter(Char::isDigit).take(6) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(tr("Code")) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true,
            )
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = {
                    scope.launch {
                        busy = true; error = null
                        try {
                            // sentTo is non-null here because this button is only composed in the
                            // branch where sentTo != null.
                            auth.verify(sentTo!!, code)
                            // Check it's a driver account before entering; sign out again if not.
                            try { app.home(); onSignedIn() } catch (e: ApiException) {
                                // Only an ApiException from home() leads to logout. A 403 gets the
                                // driver-account message, and other statuses use errText.
                                // Exceptions of other types from home(), and any failure from
                                // verify, reach the outer catch, which only sets error.
                                auth.logout(); error = if (e.statusCode == 403)
                                    tr("This number isn't an UrbanFlow driver account. Sign up as a driver in the UrbanFlow Drive app.") else errText(e)
                            }
                        } catch (e: Exception) { error = errText(e) }
                        finally { busy = false }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = code.length == 6 && !busy,
                colors = ButtonDefaults.buttonColors(containerColor = UF.green),
            ) { Text(if (busy) tr("Checking…") else tr("Sign in"), fontWeight = FontWeight.Bold) }
            // Returning to the phone step clears the code but keeps phone, so the previous number
            // stays in the field. Any existing error message is left showing.
            TextButton(onClick = { sentTo = null; code = "" }) { Text(tr("Use a different number")) }
        }

        // This single error line serves both steps. It is cleared only when a new request
        // coroutine starts.
        error?.let { Text(it, color = UF.red, modifier = Modifier.padding(top = 12.dp)) }
    }
}

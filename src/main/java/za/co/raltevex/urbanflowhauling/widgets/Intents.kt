package za.co.raltevex.urbanflowhauling.widgets

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import za.co.raltevex.urbanflowhauling.i18n.tr

/** Opens the maps app at the coordinates, or searching the address when there are none. */
fun navigateTo(context: Context, lat: Double?, lng: Double?, address: String) {
    val uri = if (lat != null && lng != null) "geo:$lat,$lng?q=$lat,$lng(${Uri.encode(address)})"
              else "geo:0,0?q=" + Uri.encode(address)
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, tr("No maps app found"), Toast.LENGTH_LONG).show()
    }
}

/** Calls [number] straight away when the call permission is granted, else opens the dialer on it. */
fun dial(context: Context, number: String) {
    val call = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
    try {
        context.startActivity(Intent(if (call) Intent.ACTION_CALL else Intent.ACTION_DIAL, Uri.parse("tel:$number")))
    } catch (_: ActivityNotFoundException) {}
}

/**
 * Returns the action that takes a photo with the camera app: asks for the camera permission when
 * needed, has the camera write a JPEG to a FileProvider file (res/xml/file_paths) and hands its
 * bytes to [onPhoto].
 */
@Composable
fun rememberPhotoCapture(onPhoto: (ByteArray) -> Unit): () -> Unit {
    val context = LocalContext.current
    val file = remember { File(context.cacheDir, "photos/photo.jpg").apply { parentFile?.mkdirs() } }
    val uri = remember { FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file) }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        if (!taken) return@rememberLauncherForActivityResult
        val bytes = runCatching { file.readBytes() }.getOrNull()
        if (bytes != null && bytes.isNotEmpty()) onPhoto(bytes)
        else Toast.makeText(context, tr("Could not read the photo. Try again."), Toast.LENGTH_LONG).show()
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) camera.launch(uri)
        else Toast.makeText(context, tr("Camera permission is needed for the photo."), Toast.LENGTH_LONG).show()
    }
    return {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) camera.launch(uri)
        else permission.launch(Manifest.permission.CAMERA)
    }
}

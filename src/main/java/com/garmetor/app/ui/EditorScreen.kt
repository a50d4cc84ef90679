/*
 * Draws the photo-to-thermal-print screen in Jetpack Compose. Until a source image exists it shows
 * a start screen with camera and gallery buttons; after that it shows a scrolling editor with the
 * preview, controls for paper, style, contrast, brightness, negative, auto-cut and copies, and
 * print and save actions. Apart from scroll positions and the remembered device lists, the
 * composables keep no state of their own. Each value arrives as a parameter and each user action
 * goes out through a callback, so the caller must pass changed settings back in before a control
 * visibly moves. A modal progress dialog appears while busyText is non-null. Bluetooth and USB
 * printer pickers appear when their flags are set; both use one shared list dialog.
 */
package com.garmetor.app.ui

import android.hardware.usb.UsbDevice
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.ImageSearch
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.garmetor.app.data.AppPrefs
import com.garmetor.app.util.DitherEngine
import com.garmetor.app.util.ThermalPrinter
import com.garmetor.app.util.UsbPrinter
import kotlin.math.roundToInt

/**
 * Stateless entry point: the caller owns the source, preview and settings and decides when the
 * pickers show. source chooses between the empty state and the editor. preview is drawn as given
 * and may be null even when source is set; then only the label shows.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditorScreen(
    source: ImageBitmap?,
    preview: ImageBitmap?,
    previewLabel: String?,
    settings: AppPrefs.Settings,
    printerLabel: String?,
    onManagePrinter: () -> Unit,
    busyText: String?,
    showBtPicker: Boolean,
    showUsbPicker: Boolean,
    onPickGallery: () -> Unit,
    onPickCamera: () -> Unit,
    onModeChange: (DitherEngine.Mode) -> Unit,
    onContrastChange: (Int) -> Unit,
    onBrightnessChange: (Int) -> Unit,
    onNegativeChange: (Boolean) -> Unit,
    onPaperChange: (Int) -> Unit,
    onAutoCutChange: (Boolean) -> Unit,
    onCopiesChange: (Int) -> Unit,
    onPrintBt: () -> Unit,
    onPrintUsb: () -> Unit,
    onSavePng: () -> Unit,
    onBtPickerDismiss: () -> Unit,
    onBtDeviceSelected: (String, String) -> Unit,
    onUsbPickerDismiss: () -> Unit,
    onUsbDeviceSelected: (UsbDevice) -> Unit,
) {
    // Used only by the two picker blocks below to query paired Bluetooth devices and attached USB
    // devices.
    val context = LocalContext.current

    // The pickers are declared after Scaffold at the top level of EditorScreen. As dialogs they
    // open in their own windows, so their place in the tree does not affect the layout.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    Text("GarmeTor", fontWeight = FontWeight.ExtraBold, letterSpacing = 1.5.sp)
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary,
                ),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // A null source is the only condition for the empty state. Once any image is set the
            // editor is shown, whether or not a preview has been produced yet.
            if (source == null) {
                EmptyState(onPickGallery = onPickGallery, onPickCamera = onPickCamera)
            } else {
                // The editor gets every callback except the picker ones. The pickers stay in
                // EditorScreen so they can show over either branch.
                EditorContent(
                    preview = preview,
                    previewLabel = previewLabel,
                    settings = settings,
                    printerLabel = printerLabel,
                    onManagePrinter = onManagePrinter,
                    onModeChange = onModeChange,
                    onContrastChange = onContrastChange,
                    onBrightnessChange = onBrightnessChange,
                    onNegativeChange = onNegativeChange,
                    onPaperChange = onPaperChange,
                    onAutoCutChange = onAutoCutChange,
                    onCopiesChange = onCopiesChange,
                    onPrintBt = onPrintBt,
                    onPrintUsb = onPrintUsb,
                    onSavePng = onSavePng,
                    onPickGallery = onPickGallery,
                    onPickCamera = onPickCamera,
                )
            }

            // The busy overlay exists exactly while busyText is non-null, and that text is shown
            // next to the spinner.
            busyText?.let {
                // The empty dismiss handler makes back presses and outside taps do nothing, so the
                // overlay closes only when the caller clears busyText.
                Dialog(onDismissRequest = {}) {
                    Card(shape = RoundedCornerShape(6.dp)) {
                        Row(
                            modifier = Modifier.padding(20.dp),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            CircularProgressIndicator(strokeWidth = 3.dp, modifier = Modifier.size(28.dp))
                            Spacer(Modifier.width(12.dp))
                            Text(it, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }

    // ── BT printer picker ────────────────────────────────────────────────
    if (showBtPicker) {
        // remember sits inside the if, so the list is queried once when the picker opens and kept
        // across recompositions. When showBtPicker turns false the value leaves the composition,
        // and the next opening queries again. Devices paired while the dialog is open do not
        // appear until it is reopened.
        val devices = remember { ThermalPrinter.pairedDevices(context) }
        // Entries are built as (name, address), with a fallback name when the device reports none.
        // The picker calls back with address first and name second, and that pair goes to
        // onBtDeviceSelected unchanged.
        PrinterPickerDialog(
            title = "Pilih Printer Bluetooth",
            emptyText = "Tidak ada printer Bluetooth ter-pairing.\nPairing dulu lewat Settings → Bluetooth.",
            devices = devices.map { (it.name ?: "Printer") to it.address },
            onDismiss = onBtPickerDismiss,
            onSelect = onBtDeviceSelected,
        )
    }

    // ── USB printer picker ───────────────────────────────────────────────
    if (showUsbPicker) {
        // This list has the same remember-inside-if lifetime as the Bluetooth list: it is queried
        // once each time the USB picker opens.
        val usbDevices = remember { UsbPrinter.candidateDevices(context) }
        // USB devices are keyed by deviceName, which is shown in the address slot. The name falls
        // back from product name to manufacturer name to a fixed label. On tap the name is ignored
        // and the device is looked up again by deviceName in the same remembered list. If nothing
        // matches, firstOrNull yields null and no callback fires.
        PrinterPickerDialog(
            title = "Pilih Printer USB",
            emptyText = "Tidak ada printer USB terdeteksi.\nColokkan printer via kabel OTG.",
            devices = usbDevices.map { (it.productName ?: it.manufacturerName ?: "Printer USB") to it.deviceName },
            onDismiss = onUsbPickerDismiss,
            onSelect = { address, _ ->
                usbDevices.firstOrNull { it.deviceName == address }?.let(onUsbDeviceSelected)
            },
        )
    }
}

/**
 * Shown while no source image exists. Both buttons only forward to the picking callbacks, with
 * camera as the filled primary action and gallery as the outlined one.
 */
@Composable
private fun EmptyState(onPickGallery: () -> Unit, onPickCamera: () -> Unit) {
    // verticalScroll keeps the buttons reachable on short or landscape screens, where the fixed
    // spacers and text can exceed the available height.
    Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(48.dp))
        
        Card(
                shape = RoundedCornerShape(4.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            Icon(Icons.Filled.Print, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(12.dp).size(32.dp))
        }
        
        Spacer(Modifier.height(24.dp))
        Text(
                text = "Cetak Foto Gaya Thermal",
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(Modifier.height(8.dp))
        Text(
                text = "Ubah foto jadi 1-bit (hitam-putih) ala foto koran & vintage,\n" +
                        "lalu cetak langsung ke printer thermal 58mm / 80mm.\n\n" +
                        "Gradasi dibuat dari rapat-titik (dithering) —\nhasilnya khas bintik-bintik, bukan foto mulus.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(32.dp))
        Button(
                onClick = onPickCamera,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
        ) {
            Icon(Icons.Filled.CameraAlt, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text("Ambil Foto dari Kamera", fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(12.dp))
        OutlinedButton(
                onClick = onPickGallery,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
        ) {
            Text("Pilih dari Galeri", fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Lays out the editor as one scrolling column: preview card, paper width, style, tone sliders,
 * switches, copies, printer row and action buttons. Each control reads its current value from
 * settings and reports changes through its callback without keeping a copy of its own.
 */
@Composable
private fun EditorContent(
    preview: ImageBitmap?,
    previewLabel: String?,
    settings: AppPrefs.Settings,
    printerLabel: String?,
    onModeChange: (DitherEngine.Mode) -> Unit,
    onContrastChange: (Int) -> Unit,
    onBrightnessChange: (Int) -> Unit,
    onNegativeChange: (Boolean) -> Unit,
    onPaperChange: (Int) -> Unit,
    onAutoCutChange: (Boolean) -> Unit,
    onCopiesChange: (Int) -> Unit,
    onPrintBt: () -> Unit,
    onPrintUsb: () -> Unit,
    onSavePng: () -> Unit,
    onPickGallery: () -> Unit,
    onPickCamera: () -> Unit,
    onManagePrinter: () -> Unit,
) {
    Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
    ) {
        // Preview.
        Card(
                shape = RoundedCornerShape(6.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
        ) {
            Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Decorative strip of 24 equal bars. Each Box has weight 1f, so the bars split the
                // full width evenly, less the 1dp spacer after each bar (the last one included).
                Row(modifier = Modifier.fillMaxWidth().padding(top = 10.dp)) {
                    repeat(24) {
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(4.dp)
                                .background(MaterialTheme.colorScheme.surfaceVariant)
                        )
                        Spacer(Modifier.width(1.dp))
                    }
                }

                // When no preview is ready yet the image is skipped and only the label below is
                // drawn.
                preview?.let {
                    Image(
                        bitmap = it,
                        contentDescription = "Preview hasil thermal",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                }
                // A null label becomes empty text, so the card keeps this Text and its bottom
                // padding even without a label.
                Text(
                        text = previewLabel ?: "",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.padding(bottom = 10.dp)
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "⚠️ Hasil di layar = hasil cetak (hitam-putih 1-bit). Foto gelap → hasil pekat. Naikkan kecerahan/kontras kalau terlalu hitam.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )

        Spacer(Modifier.height(20.dp))
        // Paper width.
        Text("Kertas", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each chip pairs a millimetre width, used only in its label, with a dot count, which
            // is what onPaperChange receives. A chip is selected only when paperDots equals its
            // constant exactly, so a stored value that matches neither leaves both chips
            // unselected.
            listOf(58 to DitherEngine.PAPER_58, 80 to DitherEngine.PAPER_80).forEach { (mm, dots) ->
                FilterChip(
                    selected = settings.paperDots == dots,
                    onClick = { onPaperChange(dots) },
                    label = { Text("${mm}mm · $dots dot") },
                    modifier = Modifier.weight(1f),
                )
            }
        }

        Spacer(Modifier.height(20.dp))
        // Style.
        Text("Gaya", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(8.dp))
        // One radio row per Mode entry, in declaration order, using each entry's label and desc.
        // Only the radio button itself is clickable, not the whole row.
        DitherEngine.Mode.entries.forEach { m ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = settings.mode == m, onClick = { onModeChange(m) })
                Column(modifier = Modifier.weight(1f)) {
                    Text(m.label, fontWeight = FontWeight.SemiBold)
                    Text(m.desc, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        // Contrast.
        Text("Kontras: ${settings.contrast}%", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        // The range 50..200 with 14 steps gives 16 stops spaced 10 apart (50, 60, …, 200).
        // onValueChange rounds the snapped float, which may sit just below a stop, to that stop.
        Slider(
            value = settings.contrast.toFloat(),
            onValueChange = { onContrastChange(it.roundToInt()) },
            valueRange = 50f..200f,
            steps = 14,
        )
        // Brightness.
        Text("Kecerahan: ${settings.brightness}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        // The range -100..100 with 19 steps gives 21 stops spaced 10 apart (-100, -90, …, 0, …,
        // 100). roundToInt maps the snapped float onto its stop before the value is reported.
        Slider(
            value = settings.brightness.toFloat(),
            onValueChange = { onBrightnessChange(it.roundToInt()) },
            valueRange = -100f..100f,
            steps = 19,
        )
        // Negative.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Negatif (putih ↔ hitam)", modifier = Modifier.weight(1f))
            // Both switches pass the new Boolean straight to the caller. The checked state changes
            // only once settings comes back updated.
            Switch(checked = settings.negative, onCheckedChange = onNegativeChange)
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Potong kertas otomatis", modifier = Modifier.weight(1f))
            Switch(checked = settings.autoCut, onCheckedChange = onAutoCutChange)
        }

        // Copies selection.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Jumlah Cetak", modifier = Modifier.weight(1f))
            // Sends the current count minus one, with no bounds applied in this composable.
            // Whatever count onCopiesChange stores comes back through settings.copies and is shown
            // between the buttons.
            IconButton(onClick = { onCopiesChange(settings.copies - 1) }) {
                Icon(Icons.Filled.Remove, contentDescription = "Kurangi")
            }
            Text(
                "${settings.copies}x", 
                fontWeight = FontWeight.Bold, 
                textAlign = TextAlign.Center, 
                modifier = Modifier.width(48.dp),
                style = MaterialTheme.typography.titleMedium
            )
            // Sends the current count plus one, also unbounded here. The hint below repeats the
            // current count next to the stated maximum of 9.
            IconButton(onClick = { onCopiesChange(settings.copies + 1) }) {
                Icon(Icons.Filled.Add, contentDescription = "Tambah")
            }
        }
        Text(
            text = "Foto dicetak berulang ${settings.copies} kali (maks 9)",
            modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        Spacer(Modifier.height(20.dp))
        HorizontalDivider()
        Spacer(Modifier.height(16.dp))

        // Active printer + management.
        if (printerLabel != null) {
            // With a printer chosen, its label is shown on one ellipsized line with a change
            // button. Otherwise a full-width select button appears instead. Both paths call
            // onManagePrinter.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Filled.Print,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.width(8.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "Printer aktif",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Text(
                        printerLabel,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                TextButton(onClick = onManagePrinter) { Text("Ganti") }
            }
            Spacer(Modifier.height(4.dp))
        } else {
            OutlinedButton(
                onClick = onManagePrinter,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
            ) { Text("Pilih Printer", fontWeight = FontWeight.Bold) }
            Spacer(Modifier.height(10.dp))
        }

        // Print BT.
        Button(
                onClick = onPrintBt,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
        ) {
            // The primary print button is enabled whether or not printerLabel is set. What happens
            // without a chosen printer is up to onPrintBt.
            Icon(Icons.Filled.Print, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text("Cetak & Potong", fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(10.dp))
        // Print USB.
        OutlinedButton(
                onClick = onPrintUsb,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
        ) {
            Icon(Icons.Filled.Usb, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text("Cetak Lewat USB &", fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(10.dp))
        // Save PNG.
        OutlinedButton(
                onClick = onSavePng,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
        ) {
            Icon(Icons.Filled.Save, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text("Simpan sebagai PNG", fontWeight = FontWeight.Bold)
        }
        
        Spacer(Modifier.height(10.dp))
        // Reuses the gallery callback so the user can replace the current photo without leaving
        // the editor.
        TextButton(onClick = onPickGallery, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Filled.ImageSearch, contentDescription = null, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
            Text("Ganti foto", fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Shared list dialog for both printer types. devices holds (name, address) pairs, but a tap
 * reports (address, name), the reverse order. With an empty list, emptyText is shown instead of
 * rows. The close button and outside taps only call onDismiss, so the caller must clear its show
 * flag for the dialog to disappear.
 */
@Composable
private fun PrinterPickerDialog(
    title: String,
    emptyText: String,
    devices: List<Pair<String, String>>, // (name, address)
    onDismiss: () -> Unit,
    onSelect: (address: String, name: String) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            if (devices.isEmpty()) {
                Text(emptyText, color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                Column {
                    // Each row is clickable across its full width. Selecting a row does not close
                    // the dialog by itself; the caller's onSelect handler decides whether to hide
                    // it.
                    devices.forEach { (name, address) ->
                        ListItem(
                            headlineContent = { Text(name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                            supportingContent = { Text(address) },
                            leadingContent = { Icon(Icons.Filled.Print, contentDescription = null) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onSelect(address, name) },
                        )
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Tutup") } },
    )
}

/*
 * Builds the editor screen from the activity's state. On each composition it reads the source
 * bitmap, the dithered result and the settings, works out a preview caption and a saved-printer
 * label, and passes them with a set of callbacks to EditorScreen. The callbacks write back into
 * the activity, mostly through updateSettings with a copied settings value, or by setting the
 * picker flags. A print to a device chosen in a dialog first hides that dialog, then runs in the
 * activity's lifecycle coroutine scope.
 */
package com.garmetor.app

import android.hardware.usb.UsbDevice
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.lifecycleScope
import com.garmetor.app.data.AppPrefs
import com.garmetor.app.ui.EditorScreen
import com.garmetor.app.util.DitherEngine
import kotlinx.coroutines.launch

/**
 * The editor's Compose screen content for MainActivity.
 */
class MainActivityContent(
    private val activity: MainActivity,
) {

    /**
     * As an operator invoke, an instance can be called like a composable function.
     */
    @Composable
    operator fun invoke() {
        activity.ReprocessEffect()

        // A missing source or result gives null here, and that null is passed on unchanged.
        val srcImg = activity.source?.asImageBitmap()
        val resImg = activity.result?.preview?.asImageBitmap()
        // Print length: 8 dots per millimetre
        val previewLabel = activity.result?.let { r ->
            val mm = (r.height / 8.0).toInt()
            // Any paper width other than PAPER_80 is labelled 58mm. A result 800 dots tall reads
            // ±100mm, and 805 also reads 100, because toInt truncates.
            val paper = if (activity.settings.paperDots == DitherEngine.PAPER_80) "80mm · 576 dot" else "58mm · 384 dot"
            "$paper · ±${mm}mm"
        }
        // An empty stored label becomes null, so the screen gets no printer label rather than a
        // blank one.
        val saved = activity.settings.printerLabel.ifEmpty { null }

        // Bluetooth actions are handed to ensureBtThen as a block. The USB print runs directly.
        val onManagePrinter: () -> Unit = {
            activity.ensureBtThen { activity.showBtPicker = true }
        }

        val onPickFromGallery: () -> Unit = {
            activity.pickGallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
        val onCapturePhoto: () -> Unit = { activity.launchCamera() }
        // Each settings handler changes one field on a copy of the current settings and keeps
        // every other field.
        val onChangeMode: (DitherEngine.Mode) -> Unit = { m -> activity.updateSettings { it.copy(mode = m) } }
        val onChangeContrast: (Int) -> Unit = { v -> activity.updateSettings { it.copy(contrast = v) } }
        val onChangeBrightness: (Int) -> Unit = { v -> activity.updateSettings { it.copy(brightness = v) } }
        val onChangeNegative: (Boolean) -> Unit = { v -> activity.updateSettings { it.copy(negative = v) } }
        val onChangePaper: (Int) -> Unit = { d -> activity.updateSettings { it.copy(paperDots = d) } }
        val onChangeAutoCut: (Boolean) -> Unit = { v -> activity.updateSettings { it.copy(autoCut = v) } }
        // Copies are clamped to 1..9 before they are stored, so out-of-range values from the screen
        // never reach the settings.
        val onChangeCopies: (Int) -> Unit = { v -> activity.updateSettings { it.copy(copies = v.coerceIn(1, 9)) } }
        val onPrintBluetooth: () -> Unit = { activity.ensureBtThen { activity.printToSavedBt() } }
        val onPrintUsb: () -> Unit = { activity.printToSavedUsb() }
        val onSavePng: () -> Unit = { activity.savePng() }
        val onDismissBtPicker: () -> Unit = { activity.showBtPicker = false }
        // The picker is closed before the print coroutine starts. The coroutine is tied to the
        // activity's lifecycle scope.
        val onSelectPairedBt: (String, String) -> Unit = { mac, label ->
            activity.showBtPicker = false
            activity.lifecycleScope.launch { activity.printBluetoothDevice(mac, label) }
        }
        val onDismissUsbPicker: () -> Unit = { activity.showUsbPicker = false }
        // Follows the same order as the Bluetooth selection: close the picker, then launch the
        // print.
        val onSelectUsbDevice: (UsbDevice) -> Unit = { device ->
            activity.showUsbPicker = false
            activity.lifecycleScope.launch { activity.printUsbDevice(device) }
        }

        EditorScreen(
            source = srcImg,
            preview = resImg,
            previewLabel = previewLabel,
            settings = activity.settings,
            printerLabel = saved,
            onManagePrinter = onManagePrinter,
            busyText = activity.busyText,
            showBtPicker = activity.showBtPicker,
            showUsbPicker = activity.showUsbPicker,
            onPickGallery = onPickFromGallery,
            onPickCamera = onCapturePhoto,
            onModeChange = onChangeMode,
            onContrastChange = onChangeContrast,
            onBrightnessChange = onChangeBrightness,
            onNegativeChange = onChangeNegative,
            onPaperChange = onChangePaper,
            onAutoCutChange = onChangeAutoCut,
            onCopiesChange = onChangeCopies,
            onPrintBt = onPrintBluetooth,
            onPrintUsb = onPrintUsb,
            onSavePng = onSavePng,
            onBtPickerDismiss = onDismissBtPicker,
            onBtDeviceSelected = onSelectPairedBt,
            onUsbPickerDismiss = onDismissUsbPicker,
            onUsbDeviceSelected = onSelectUsbDevice,
        )
    }
}

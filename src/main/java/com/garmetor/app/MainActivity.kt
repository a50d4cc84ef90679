/*
 * Holds the screen's Compose state (photo, dither result, settings, busy text, picker flags) and
 * drives photo intake, printing and saving. A gallery or camera Uri is decoded into source by
 * loadAndProcess, and ReprocessEffect, keyed on source and the dither settings, then calls
 * reprocessDither. The latest result feeds buildPrintBytes for Bluetooth or USB printing, or its
 * preview is written as a PNG. Settings arrive from AppPrefs through the collector started in
 * onCreate and are written back by updateSettings.
 */
package com.garmetor.app

import android.Manifest
import android.graphics.Bitmap
import android.hardware.usb.UsbDevice
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.garmetor.app.data.AppPrefs
import com.garmetor.app.ui.theme.GarmeTorTheme
import com.garmetor.app.util.DitherEngine
import com.garmetor.app.util.ImageLoader
import com.garmetor.app.util.ThermalPrinter
import com.garmetor.app.util.UsbPrinter
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    /**
     * Only loadAndProcess assigns this, and each new bitmap restarts ReprocessEffect.
     */
    var source by mutableStateOf<Bitmap?>(null)
        private set
    /**
     * Written from elsewhere in the module, not in this class; null means no processed photo yet,
     * so both print paths and the PNG save stop with a toast.
     */
    var result by mutableStateOf<DitherEngine.Result?>(null)
        internal set
    /**
     * Mode, paperDots, contrast, brightness and negative key reprocessing; copies, autoCut,
     * printerMac and lastUsbDevice are read only when printing.
     */
    var settings by mutableStateOf(AppPrefs.Settings())

    /** Non-null saat proses berat (muat foto / cetak / simpan) berjalan. */
    var busyText by mutableStateOf<String?>(null)
        private set
    /**
     * This class only ever sets these flags to true, either when a saved device is missing or
     * after Bluetooth permissions are granted.
     */
    var showBtPicker by mutableStateOf(false)
    var showUsbPicker by mutableStateOf(false)

    /**
     * Kept across the camera round trip because TakePicture reports only a boolean, not the Uri.
     */
    private var cameraUri: Uri? = null
    /**
     * Marks a save that waits on the storage permission result, so a grant resumes it.
     */
    private var pendingSaveAfterPermission = false

    // izin Bluetooth
    private val btPermissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            if (ThermalPrinter.requiredBluetoothPermissions().all { grants[it] == true }) {
                // A permission missing from the grants map reads as null, not true, so it counts
                // as denied.
                showBtPicker = true
            } else {
                Toast.makeText(this, "Izin Bluetooth dibutuhkan untuk mencetak", Toast.LENGTH_LONG).show()
            }
        }

    /**
     * A null Uri means the user closed the picker, and it is ignored.
     */
    val pickGallery: ActivityResultLauncher<PickVisualMediaRequest> =
        registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            if (uri != null) loadAndProcess(uri)
        }

    /**
     * A false result, such as a cancelled capture, leaves the current source unchanged.
     */
    private val takePicture =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
            if (ok) cameraUri?.let { loadAndProcess(it) }
        }

    private val storagePermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted && pendingSaveAfterPermission) {
                pendingSaveAfterPermission = false
                doSavePng()
            } else Toast.makeText(this, "Izin penyimpanan ditolak", Toast.LENGTH_SHORT).show()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // muat pengaturan tersimpan
        lifecycleScope.launch {
            // Each settings value that AppPrefs emits goes to SettingsCollector for as long as
            // lifecycleScope is active.
            AppPrefs.settings(this@MainActivity).collect(SettingsCollector(this@MainActivity))
        }

        setContent {
            GarmeTorTheme {
                MainActivityContent(this@MainActivity)()
            }
        }
    }

    /**
     * State is updated at once so the UI and ReprocessEffect react without waiting; persisting
     * runs afterwards in its own coroutine.
     */
    fun updateSettings(transform: (AppPrefs.Settings) -> AppPrefs.Settings) {
        val next = transform(settings)
        settings = next
        lifecycleScope.launch { AppPrefs.save(this@MainActivity, next) }
    }

    fun launchCamera() {
        // mkdirs makes sure the cache subfolder exists, and the timestamp gives each capture its
        // own file name.
        val dir = File(cacheDir, "camera").apply { mkdirs() }
        val file = File(dir, "capture_${System.currentTimeMillis()}.jpg")
        // The authority string must match the FileProvider declared for the app, or getUriForFile
        // throws.
        cameraUri = FileProvider.getUriForFile(this, "com.garmetor.app.fileprovider", file)
        cameraUri?.let { takePicture.launch(it) }
    }

    /** Muat foto di latar belakang; pengolahan ulang dipicu oleh ReprocessEffect. */
    private fun loadAndProcess(uri: Uri) {
        lifecycleScope.launch {
            busyText = "Memproses foto…"
            val bmp = ImageLoader.load(this@MainActivity, uri)
            // When the image fails to load, source keeps its previous bitmap and only the busy
            // text is cleared.
            if (bmp == null) {
                busyText = null
                Toast.makeText(this@MainActivity, "Gagal membaca foto", Toast.LENGTH_SHORT).show()
                return@launch
            }
            // This assignment changes a LaunchedEffect key, which starts dithering; busyText is
            // cleared before that work finishes.
            source = bmp
            // kelanjutan olah dipicu oleh ReprocessEffect yang memantau (source, settings)
            busyText = null
        }
    }

    // ---------------- print ----------------

    /** Cetak ke printer Bluetooth tersimpan. Buka picker kalau printer tersimpan tidak ada di daftar paired. */
    fun printToSavedBt() {
        val saved = settings.printerMac
        // An empty MAC means no printer was saved; a saved one must still be among the paired
        // devices.
        if (saved.isNotEmpty() && ThermalPrinter.pairedDevices(this).any { it.address == saved }) {
            lifecycleScope.launch { printViaBt(saved) }
        } else {
            showBtPicker = true
        }
    }

    /** Cetak ke printer USB tersimpan. Buka picker kalau perangkat tersimpan tidak ditemukan. */
    fun printToSavedUsb() {
        val savedName = settings.lastUsbDevice
        // USB devices are matched by deviceName among UsbPrinter's candidates.
        val saved = if (savedName.isNotEmpty())
            UsbPrinter.candidateDevices(this).firstOrNull { it.deviceName == savedName }
        else null
        if (saved != null) {
            lifecycleScope.launch { printViaUsb(saved) }
        } else {
            showUsbPicker = true
        }
    }

    /**
     * On API 31 and above it checks BLUETOOTH_CONNECT and BLUETOOTH_SCAN, and below that
     * ACCESS_FINE_LOCATION. Action runs only when these are already granted; after a request, the
     * launcher callback opens the Bluetooth picker and does not run action.
     */
    fun ensureBtThen(action: () -> Unit) {
        val needed = ThermalPrinter.requiredBluetoothPermissions()
        val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        }
        if (!ok) btPermissionLauncher.launch(needed) else action()
    }

    /** Bangun data ESC/POS dari hasil dither terakhir. */
    private fun buildPrintBytes(): ByteArray? {
        // Returns null when no dither result exists yet; autoCut from the current settings is
        // passed into the ESC/POS bytes.
        val r = result ?: return null
        return DitherEngine.buildEscPosBytes(r, settings.autoCut)
    }

    suspend fun printViaBt(mac: String) {
        val bytes = buildPrintBytes()
        if (bytes == null) { Toast.makeText(this, "Pilih foto dulu", Toast.LENGTH_SHORT).show(); return }
        val copies = settings.copies
        var last: ThermalPrinter.Result? = null
        // With copies = 3 the busy text reads "Mencetak 1/3…" to "3/3…", with a 900 ms pause
        // between jobs and none after the last. The first failure stops the loop, and only the
        // last result is shown. With copies at 0 or below, nothing prints and no toast appears.
        for (i in 1..copies) {
            busyText = if (copies > 1) "Mencetak $i/$copies…" else "Mencetak…"
            val r = ThermalPrinter.printRaster(this, mac, bytes)
            last = r
            if (!r.success) break
            if (i < copies) delay(900)
        }
        busyText = null
        last?.let { Toast.makeText(this, it.message, Toast.LENGTH_LONG).show() }
    }

    /** Cetak ke printer USB. */
    suspend fun printViaUsb(device: UsbDevice) {
        val bytes = buildPrintBytes()
        if (bytes == null) { Toast.makeText(this, "Pilih foto dulu", Toast.LENGTH_SHORT).show(); return }
        // USB permission is requested once, before any copy; a refusal aborts the whole job.
        if (!UsbPrinter.requestPermission(this, device)) {
            Toast.makeText(this, "Izin USB ditolak", Toast.LENGTH_SHORT).show(); return
        }
        val copies = settings.copies
        var last: UsbPrinter.Result? = null
        for (i in 1..copies) {
            busyText = if (copies > 1) "Mencetak $i/$copies…" else "Mencetak via USB…"
            val r = UsbPrinter.printRaster(this, device, bytes)
            last = r
            if (!r.success) break
            if (i < copies) delay(900)
        }
        busyText = null
        last?.let { Toast.makeText(this, it.message, Toast.LENGTH_LONG).show() }
    }

    fun savePng() {
        // Only API 28 and below needs WRITE_EXTERNAL_STORAGE; newer versions save without asking.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            pendingSaveAfterPermission = true
            storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            return
        }
        doSavePng()
    }

    private fun doSavePng() {
        // The dithered preview is saved, not the original photo.
        val bmp = result?.preview ?: run {
            Toast.makeText(this, "Pilih foto dulu", Toast.LENGTH_SHORT).show(); return
        }
        lifecycleScope.launch {
            busyText = "Menyimpan…"
            // The file is written on the IO dispatcher, and the toast runs back on the main thread
            // once it finishes.
            val ok = withContext(Dispatchers.IO) { savePngFile(bmp) }
            busyText = null
            Toast.makeText(
                this@MainActivity,
                if (ok) "Tersimpan di Galeri → Pictures/GarmeTor" else "Gagal menyimpan",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /** Effect yang memicu pemrosesan ulang saat foto atau pengaturan dither berubah. */
    @Composable
    fun ReprocessEffect() {
        val s = settings
        val src = source
        // Any change to these keys cancels the running reprocess and starts a new one. Changing
        // copies, autoCut or a printer does not reprocess. src may be null and is still passed
        // through.
        LaunchedEffect(src, s.mode, s.paperDots, s.contrast, s.brightness, s.negative) {
            reprocessDither(src, s)
        }
    }
}

/*
 * Robolectric tests of USB printing from MainActivity. Two shadows take the place of real USB: one
 * records each connection's bulk transfers, and the other keeps the permission PendingIntent so a
 * test can answer the dialog. Each test starts from default settings with no recorded jobs, a
 * keyboard attached and a photo loaded. The tests then attach a printer, press the USB print
 * button, and compare the nth recorded connection with the ESC/POS bytes of the preview.
 */
package com.garmetor.app

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.garmetor.app.util.DitherEngine
import java.io.ByteArrayOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager

/**
 * Robolectric's USB connection, keeping what each bulk transfer sends: its own pipe drops the last
 * bytes when the app releases the interface before a reader has woken.
 */
@Implements(UsbDeviceConnection::class)
class RecordingUsbConnection : ShadowUsbDeviceConnection() {
    /**
     * Every shadowed connection object adds its own buffer to jobs when it is created, so jobs[n]
     * is the (n+1)th connection opened.
     */
    private val sent = ByteArrayOutputStream().also { jobs += it }

    @Implementation
    public override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        // Copies the range out of the caller's array, because the buffer may be reused.
        sent.write(buffer, offset, length)
        // Reports the full length as sent.
        return length
    }

    companion object {
        /**
         * Thread-safe list, since connections may be added from the printing thread while the test
         * reads it.
         */
        val jobs = CopyOnWriteArrayList<ByteArrayOutputStream>()
    }
}

/** Robolectric's USB manager, keeping the PendingIntent that the app hands to the permission dialog. */
@Implements(UsbManager::class)
class DialogUsbManager : ShadowUsbManager() {
    @Implementation
    fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        dialog = pi
    }

    companion object {
        /**
         * Static, so the test can reach the instance held by the shadow; it is cleared before each
         * test.
         */
        var dialog: PendingIntent? = null
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingUsbConnection::class, DialogUsbManager::class])
class UsbPrintTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private val usb get() = compose.activity.getSystemService(UsbManager::class.java)!!

    /**
     * Builds a one-interface, one-configuration device. interfaceClass is the USB class code: 7
     * for a printer, 3 for a keyboard.
     */
    private fun device(name: String, product: String, interfaceClass: Int, vararg endpoints: UsbEndpoint): UsbDevice {
        val intf = UsbInterface(0, 0, null, interfaceClass, 0, 0).apply { setEndpoints(endpoints) }
        val config = UsbConfiguration(1, null, 0x80, 50).apply { setInterfaces(arrayOf(intf)) }
        return UsbDevice.Builder(name, 0x0416, 0x5011, 0, 0, 0, "Winbond", product, "1.0", arrayOf(config), null,
            false, false, false, false, false).build(serial)
    }

    /**
     * UsbDevice.Builder.build needs a serial reader.
     */
    private val serial = object : IUsbSerialReader.Stub() {
        override fun getSerial(packageName: String?) = "0001"
    }
    /**
     * Endpoint 0x01 is OUT and 0x81 is IN: in the USB standard, the top bit of the address gives
     * the direction.
     */
    private val bulkOut = UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
    private val bulkIn = UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
    /**
     * A printer-class device with both endpoints, so the app can find the bulk OUT endpoint.
     */
    private val printer = device("/dev/bus/usb/001/002", "POS-58", 7, bulkIn, bulkOut)

    @Before
    fun attachedPrinter() {
        compose.resetSettings()
        // Both companions are static and outlive each test.
        RecordingUsbConnection.jobs.clear()
        DialogUsbManager.dialog = null
        // The keyboard is attached with permission but has class 3; the picker must leave it out.
        shadowOf(usb).addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", "Keyboard", 3, bulkIn), true)
        compose.loadPhoto()
    }

    /** Checks that the [job]th connection the app opened carried the preview's ESC/POS bytes. */
    private fun assertPrinted(job: Int) {
        // Every USB print here is expected with a cut.
        val expected = DitherEngine.buildEscPosBytes(compose.activity.result!!, true)
        // Waits until the jth connection exists and holds at least a full job, then compares it
        // byte for byte.
        compose.waitUntil(5_000) { RecordingUsbConnection.jobs.size >= job && RecordingUsbConnection.jobs[job - 1].size() >= expected.size }
        assertArrayEquals(expected, RecordingUsbConnection.jobs[job - 1].toByteArray())
    }

    @Test
    fun pickedUsbPrinterGetsTheJobAndIsSaved() {
        shadowOf(usb).addOrUpdateUsbDevice(printer, true)
        // Matches by substring.
        compose.onNodeWithText("Cetak Lewat USB", substring = true).performScrollTo().performClick()
        compose.onNodeWithText("/dev/bus/usb/001/002").assertExists()
        assertEquals(0, compose.onAllNodesWithText("Keyboard").fetchSemanticsNodes().size)
        compose.onNodeWithText("POS-58").performClick()
        assertPrinted(1)
        assertEquals("Foto berhasil dicetak", awaitToast())
        // The chosen device's name and label are saved for the next print.
        assertEquals("/dev/bus/usb/001/002", compose.activity.settings.lastUsbDevice)
        assertEquals("POS-58", compose.activity.settings.lastUsbLabel)

        compose.onNodeWithText("Cetak Lewat USB", substring = true).performScrollTo().performClick()
        // A second press goes to the saved device without opening the picker, on a new connection.
        assertEquals(0, compose.onAllNodesWithText("Pilih Printer USB").fetchSemanticsNodes().size)
        assertPrinted(2)
    }

    @Test
    fun permissionGrantedInTheDialogLetsThePrintGoOn() {
        // The printer is attached without permission, so the print press has to request it.
        shadowOf(usb).addOrUpdateUsbDevice(printer, false)
        compose.activity.updateSettings { it.copy(lastUsbDevice = printer.deviceName) }
        // The request lands in DialogUsbManager, which stores the PendingIntent.
        compose.onNodeWithText("Cetak Lewat USB", substring = true).performScrollTo().performClick()
        // The system grants the device, then fills the answer into the app's PendingIntent.
        shadowOf(usb).addOrUpdateUsbDevice(printer, true)
        DialogUsbManager.dialog!!.send(compose.activity, 0, Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        // Runs the app's receiver for the answer on the main looper.
        ShadowLooper.idleMainLooper()
        assertPrinted(1)
    }

    @Test
    fun refusedPermissionAndMissingBulkOutStopThePrint() {
        shadowOf(usb).addOrUpdateUsbDevice(printer, false)
        compose.activity.updateSettings { it.copy(lastUsbDevice = printer.deviceName) }
        compose.onNodeWithText("Cetak Lewat USB", substring = true).performScrollTo().performClick()
        DialogUsbManager.dialog!!.send(compose.activity, 0, Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
        // A refused answer stops the print with this toast.
        assertEquals("Izin USB ditolak", awaitToast())

        // Printer class, but only an IN endpoint.
        val noOut = device("/dev/bus/usb/001/004", "POS-80", 7, bulkIn)
        shadowOf(usb).addOrUpdateUsbDevice(noOut, true)
        compose.activity.updateSettings { it.copy(lastUsbDevice = noOut.deviceName) }
        // Clears the earlier toast, so awaitToast cannot return it again.
        ShadowToast.reset()
        compose.onNodeWithText("Cetak Lewat USB", substring = true).performScrollTo().performClick()
        assertEquals("Tidak ada endpoint OUT printer", awaitToast())
    }
}

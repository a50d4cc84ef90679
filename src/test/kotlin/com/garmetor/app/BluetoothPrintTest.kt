/*
 * Robolectric tests that drive MainActivity through its Compose screen to print the dithered
 * preview on a Bluetooth printer. Before each test, settings go back to defaults, the shadow
 * adapter is switched on with two bonded printers, the Bluetooth permissions are granted and a
 * gallery photo is loaded, so that activity.result holds a preview. A print test first takes the
 * shadow RFCOMM socket of the target printer and reads from its sink on another thread. It then
 * presses a button and compares what arrived with DitherEngine.buildEscPosBytes for the same
 * result. Settings are checked both in DataStore and in the activity's copy.
 */
package com.garmetor.app

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.garmetor.app.data.AppPrefs
import com.garmetor.app.util.DitherEngine
import java.time.Duration
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(RobolectricTestRunner::class)
class BluetoothPrintTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Same value as ThermalPrinter's SPP_UUID, so the test takes the socket that the app's
     * connection writes into.
     */
    private val spp = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    /**
     * The MAC strings are what the picker shows and what printerMac stores.
     */
    private val printerA = printer("00:11:22:33:44:AA", "Printer A")
    private val printerB = printer("00:11:22:33:44:BB", "Printer B")

    private fun printer(mac: String, name: String): BluetoothDevice =
        ShadowBluetoothDevice.newInstance(mac).also { shadowOf(it).setName(name) }

    @Before
    fun pairedPrinters() {
        // DataStore outlives each test, so earlier tests' printer, copies and autoCut would
        // otherwise carry over.
        compose.resetSettings()
        val adapter = compose.activity.getSystemService(BluetoothManager::class.java)!!.adapter
        // ThermalPrinter.pairedDevices returns an empty list while the adapter is off, and then no
        // printer would be found or listed.
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(printerA, printerB))
        // On API S and later, ThermalPrinter.requiredBluetoothPermissions asks for exactly these
        // two, so no permission request interrupts the print.
        shadowOf(compose.activity.application)
            .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        // Default 640 x 480 gray photo; the tests below need result to be non-null.
        compose.loadPhoto()
    }

    /**
     * Expected bytes come from the same Result the app prints, so only the cut flag differs
     * between the two expectations.
     */
    private fun expected(autoCut: Boolean) = DitherEngine.buildEscPosBytes(compose.activity.result!!, autoCut)

    /**
     * Reads the current stored value once, straight from DataStore rather than from the activity.
     */
    private fun stored() = runBlocking { AppPrefs.settings(compose.activity).first() }

    /** Presses − or + and waits until [count] is stored, so the collector hands back no older count. */
    private fun press(button: String, count: Int) {
        compose.onNodeWithContentDescription(button).performScrollTo().performClick()
        // Both sides must agree: with only the activity checked, a late emission from DataStore
        // could still hand back the previous count.
        compose.waitUntil(5_000) { stored().copies == count && compose.activity.settings.copies == count }
    }

    @Test
    fun choosingAPrinterSavesItAndPrintsOnIt() {
        // The reader is started before the click and reads exactly as many bytes as one job with a
        // cut; default settings print with a cut.
        val job = receive(shadowOf(printerB.createRfcommSocketToServiceRecord(spp)).outputStreamSink, expected(true).size)
        compose.onNodeWithText("Pilih Printer").performScrollTo().performClick()
        // The picker lists Printer A by its address, while Printer B is pressed by its name.
        compose.onNodeWithText("00:11:22:33:44:AA").assertExists()
        compose.onNodeWithText("Printer B").performClick()

        // Blocks up to 10 s for the printer side to receive the full job; this fails if the app
        // wrote fewer or different bytes.
        assertArrayEquals(expected(true), job.get(10, TimeUnit.SECONDS))
        assertEquals("Foto berhasil dicetak", awaitToast())
        compose.onNodeWithText("Printer aktif").assertExists()
        compose.onNodeWithText("Printer B").assertExists()
        // Recreating the activity proves that the chosen MAC was saved, not just held in memory.
        compose.activityRule.scenario.recreate()
        compose.waitUntil(5_000) { compose.activity.settings.printerMac == "00:11:22:33:44:BB" }
    }

    @Test
    fun savedPrinterGetsOneJobPerCopyWithoutCut() {
        // Saves a bonded printer directly, so the print button goes to it without the picker.
        compose.activity.updateSettings { it.copy(printerMac = printerA.address, printerLabel = "Printer A") }
        // One − must leave the count at 1.
        press("Kurangi", 1)
        // The repeated 9 expects a ninth + press to leave the count at 9.
        for (count in listOf(2, 3, 4, 5, 6, 7, 8, 9, 9)) press("Tambah", count)
        for (count in 8 downTo 2) press("Kurangi", count)
        // The second toggleable on the screen is the one that clears autoCut, as the wait below
        // confirms.
        compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        compose.waitUntil(5_000) { !stored().autoCut && !compose.activity.settings.autoCut }

        // With copies at 2 and no cut, each of the two jobs equals expected(false).
        val first = receive(shadowOf(printerA.createRfcommSocketToServiceRecord(spp)).outputStreamSink, expected(false).size)
        compose.onNodeWithText("Cetak & Potong").performScrollTo().performClick()
        assertArrayEquals(expected(false), first.get(10, TimeUnit.SECONDS))
        // The shadow hands out one socket until reset; the second copy comes after a 900 ms pause.
        ShadowBluetoothDevice.reset()
        // After the reset, a fresh socket is taken for the second copy.
        val second = receive(shadowOf(printerA.createRfcommSocketToServiceRecord(spp)).outputStreamSink, expected(false).size)
        // Advances the main looper's clock in 100 ms steps, up to 10 s in all, with short real
        // sleeps so the IO thread can write. This stops once the second job is complete.
        repeat(100) {
            if (!second.isDone) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)).also { Thread.sleep(20) }
        }
        assertArrayEquals(expected(false), second.get(1, TimeUnit.SECONDS))
        assertEquals("Foto berhasil dicetak", awaitToast())
    }

    @Test
    fun unpairedSavedPrinterOpensTheListAndDeniedPermissionStops() {
        // This MAC is not among the bonded devices, so printing cannot find it.
        compose.activity.updateSettings { it.copy(printerMac = "00:11:22:33:44:CC", printerLabel = "Lama") }
        compose.onNodeWithText("Cetak & Potong").performScrollTo().performClick()
        // Instead of failing, the print press opens the Bluetooth picker.
        compose.onNodeWithText("Pilih Printer Bluetooth").assertExists()
        compose.onNodeWithText("Tutup").performClick()

        // With CONNECT denied, the next print press has to ask for permissions.
        shadowOf(compose.activity.application).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        compose.onNodeWithText("Cetak & Potong").performScrollTo().performClick()
        val request = shadowOf(compose.activity as Activity).lastRequestedPermission
        // Answers the request by hand. One denied permission, even alongside a granted one, is
        // enough to stop printing.
        compose.activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED),
        )
        assertEquals("Izin Bluetooth dibutuhkan untuk mencetak", awaitToast())
        // After the refusal, the picker stays closed in the activity state and on screen.
        assertFalse(compose.activity.showBtPicker)
        assertEquals(0, compose.onAllNodesWithText("Pilih Printer Bluetooth").fetchSemanticsNodes().size)
    }
}

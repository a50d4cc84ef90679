/*
 * Finds attached USB devices that look like printers, gets the user's permission for one, and
 * streams raw bytes to it. requestPermission must be called and return true before printRaster,
 * because printRaster fails at once when permission is missing. printRaster opens its own
 * connection, claims the interface holding the first bulk OUT endpoint, writes the data in chunks,
 * then releases and closes everything. Every outcome comes back as a Result, not as a thrown
 * exception.
 */
package com.garmetor.app.util

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

object UsbPrinter {

    /** Daftar device USB yang kelihatannya printer (interface class 7 = Printer). */
    fun candidateDevices(context: Context): List<UsbDevice> {
        val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // Checks every currently attached device; the list is empty when none qualify.
        return usb.deviceList.values.filter { isPrinter(it) }
    }

    /**
     * Returns true on the first interface that has the printer class, or that is vendor-specific
     * with a bulk OUT endpoint; devices with no interfaces give false.
     */
    fun isPrinter(device: UsbDevice): Boolean {
        for (i in 0 until device.interfaceCount) {
            val intf: UsbInterface = device.getInterface(i)
            if (intf.interfaceClass == UsbConstants.USB_CLASS_PRINTER) return true
            // Vendor specific (255) tetap dianggap printer kalau punya endpoint bulk OUT
            if (intf.interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC) {
                for (e in 0 until intf.endpointCount) {
                    val ep = intf.getEndpoint(e)
                    if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                        ep.direction == UsbConstants.USB_DIR_OUT
                    ) return true
                }
            }
        }
        return false
    }

    suspend fun requestPermission(context: Context, device: UsbDevice): Boolean =
        suspendCancellableCoroutine { cont ->
            val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
            // When permission is already held, it resumes at once, so no receiver is registered
            // and no system dialog appears.
            if (usb.hasPermission(device)) {
                cont.resume(true); return@suspendCancellableCoroutine
            }
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context, intent: Intent) {
                    if (intent.action == "com.garmetor.app.USB_PERMISSION") {
                        // Unregistering before resuming makes the receiver handle one answer only.
                        ctx.unregisterReceiver(this)
                        val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                        cont.resume(granted)
                    }
                }
            }
            context.registerReceiver(receiver, IntentFilter("com.garmetor.app.USB_PERMISSION"))
            // Cancelling the coroutine removes the receiver, so it does not outlive the wait.
            cont.invokeOnCancellation { context.unregisterReceiver(receiver) }
            val pi = PendingIntent.getBroadcast(
                context, 0, Intent("com.garmetor.app.USB_PERMISSION"),
                // Mutable, so the system can fill in EXTRA_PERMISSION_GRANTED.
                PendingIntent.FLAG_MUTABLE
            )
            // The answer arrives later as the broadcast above, and the coroutine stays suspended
            // until then.
            usb.requestPermission(device, pi)
        }

    /** Kirim data raw ke printer. */
    suspend fun printRaster(context: Context, device: UsbDevice, data: ByteArray): Result =
        withContext(Dispatchers.IO) {
            val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
            if (!usb.hasPermission(device)) return@withContext Result(false, "Izin USB belum diberikan")
            val conn: UsbDeviceConnection = usb.openDevice(device)
                ?: return@withContext Result(false, "Gagal buka device USB")
            try {
                var intf: UsbInterface? = null
                var epOut: UsbEndpoint? = null
                // Scans interfaces in order and keeps the first bulk OUT endpoint found.
                for (i in 0 until device.interfaceCount) {
                    val f = device.getInterface(i)
                    for (e in 0 until f.endpointCount) {
                        val ep = f.getEndpoint(e)
                        if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                            ep.direction == UsbConstants.USB_DIR_OUT
                        ) { intf = f; epOut = ep; break }
                    }
                    // The inner break only leaves the endpoint loop, so this check stops the
                    // interface scan.
                    if (intf != null && epOut != null) break
                }
                if (intf == null || epOut == null) return@withContext Result(false, "Tidak ada endpoint OUT printer")

                // Passing true lets Android detach any kernel driver bound to the interface.
                conn.claimInterface(intf, true)
                try {
                    val chunk = 16384
                    var offset = 0
                    // Offset advances by the bytes actually sent, so a short write resends from
                    // there. Example: 40000 bytes fully accepted go out as 16384, 16384 and 7232,
                    // each with a 3000 ms timeout.
                    while (offset < data.size) {
                        val len = minOf(chunk, data.size - offset)
                        val sent = conn.bulkTransfer(epOut, data, offset, len, 3000)
                        // A negative count means a failed or timed-out transfer; both finally
                        // blocks still release and close.
                        if (sent < 0) return@withContext Result(false, "Gagal kirim data (putus?)")
                        offset += sent
                        // Jeda kecil antar chunk
                        Thread.sleep(10)
                    }
                    // Beri waktu buffer printer mengosongkan sebelum interface dilepas
                    Thread.sleep(300)
                } finally {
                    // runCatching keeps a release failure from replacing the result already
                    // chosen.
                    runCatching { conn.releaseInterface(intf) }
                }
                Result(true, "Foto berhasil dicetak")
            } catch (e: Exception) {
                Result(false, "Gagal cetak: ${e.message}")
            } finally {
                // Closes the connection on every path once openDevice has succeeded.
                runCatching { conn.close() }
            }
        }

    class Result(val success: Boolean, val message: String)
}

package com.garmetor.app.util

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Build
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ThermalPrinter {

    /** UUID Serial Port Profile (SPP) yang dipakai printer thermal Bluetooth. */
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /** Android 12+ butuh CONNECT dan SCAN; versi lama butuh lokasi untuk Bluetooth. */
    fun requiredBluetoothPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    /** Perangkat yang sudah di-pairing. Kosong kalau Bluetooth mati atau tidak ada. */
    @Suppress("MissingPermission")
    fun pairedDevices(context: Context): List<BluetoothDevice> {
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
        // A missing adapter and a switched-off one both give an empty list, so printRaster then
        // reports the printer as not found.
        if (adapter == null || !adapter.isEnabled) return emptyList()
        return adapter.bondedDevices?.toList() ?: emptyList()
    }

    /** Kirim data raw ke printer lewat RFCOMM (SPP). */
    @Suppress("MissingPermission")
    suspend fun printRaster(context: Context, mac: String, data: ByteArray): Result =
        withContext(Dispatchers.IO) {
            // Only paired printers are used; the caller opens the picker for anything else.
            val device = pairedDevices(context).firstOrNull { it.address == mac }
                ?: return@withContext Result(false, "Printer tidak ditemukan, pairing dulu")
            // Any exception from connecting, writing or the pause becomes a failed Result carrying
            // its message, so nothing is thrown to the caller.
            try {
                // use closes the socket after the pause, and also when connect or write throws.
                device.createRfcommSocketToServiceRecord(SPP_UUID).use { socket ->
                    socket.connect()
                    socket.outputStream.write(data)
                    socket.outputStream.flush()
                    // Beri waktu buffer printer mengosongkan sebelum koneksi ditutup
                    Thread.sleep(300)
                }
                Result(true, "Foto berhasil dicetak")
            } catch (e: Exception) {
                Result(false, "Gagal cetak: ${e.message}")
            }
        }

    /**
     * The tests expect the success message verbatim as the toast text.
     */
    class Result(val success: Boolean, val message: String)
}

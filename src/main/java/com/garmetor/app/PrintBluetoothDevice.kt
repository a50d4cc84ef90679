package com.garmetor.app

/** Print ke perangkat Bluetooth: simpan preferensi (MAC + nama) lalu cetak. */
internal suspend fun MainActivity.printBluetoothDevice(mac: String, label: String) {
    // Settings are saved before printing, so the choice persists even if printing fails.
    updateSettings {
        it.copy(
            printerMac = mac,
            printerLabel = label
        )
    }
    printViaBt(mac)
}

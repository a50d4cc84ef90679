package com.garmetor.app

import android.hardware.usb.UsbDevice

/** Print ke perangkat USB. Simpan identitas (nama perangkat + label tampilan) lalu cetak. */
internal suspend fun MainActivity.printUsbDevice(dev: UsbDevice) {
    // The label prefers product name, then manufacturer, then the always-present device name.
    val label = dev.productName ?: dev.manufacturerName ?: dev.deviceName
    // The device name is stored as the identity; the label is for display only.
    updateSettings {
        it.copy(
            lastUsbDevice = dev.deviceName,
            lastUsbLabel = label
        )
    }
    printViaUsb(dev)
}

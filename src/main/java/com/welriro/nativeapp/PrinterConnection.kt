package com.welriro.nativeapp

/**
 * transport is bluetooth-classic, usb or lan; receiptProfile is escpos or yhk-c200.
 */
internal data class PrinterConnection(
    val transport: String,
    val name: String,
    val receiptProfile: String = "escpos",
)

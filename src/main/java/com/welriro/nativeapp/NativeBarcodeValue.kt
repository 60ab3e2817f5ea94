/*
 * Holds an accepted barcode text with its ZXing format name.
 */
package com.welriro.nativeapp

data class NativeBarcodeValue(val value: String, val symbology: String)

// Stands in for Google ML Kit (not the real library): a barcode found by ZXing (see BarcodeScanning).
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?)

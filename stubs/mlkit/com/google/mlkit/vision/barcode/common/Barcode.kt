// Stand-in for Google ML Kit (skeleton).
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?)

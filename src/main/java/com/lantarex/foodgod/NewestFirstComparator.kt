/*
 * Orders files by last-modified time, newest first.
 */
package com.lantarex.foodgod

import java.io.File

import kotlin.comparisons.compareValues

class NewestFirstComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int =
        compareValues(b.lastModified(), a.lastModified())
}

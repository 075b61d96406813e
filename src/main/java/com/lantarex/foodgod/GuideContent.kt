package com.lantarex.foodgod

// skeleton
object GuideContent {
    data class Section(val title: String, val body: String)
    fun limits(): List<Section> = emptyList()
    fun rescue(): List<Section> = emptyList()
}

package com.lantarex.foodgod

// skeleton
object IngredientParser {
    data class OcrLine(val text: String, val left: Int, val top: Int, val right: Int, val bottom: Int, val conf: Float)
    data class Ingredient(val name: String, val isAdditive: Boolean, val category: String?)

    fun section(text: String): String? = TODO()
    fun split(section: String): List<String> = TODO()
    fun match(name: String): Ingredient = TODO()
    fun parse(section: String): List<Ingredient> = split(section).map { match(it) }
}

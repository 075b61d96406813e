package com.lantarex.foodgod

/**
 * 從 OCR 文字找出成分段、切成各項成分，並對照 AdditiveDb 標出添加物。
 */
object IngredientParser {
    data class OcrLine(val text: String, val left: Int, val top: Int, val right: Int, val bottom: Int, val conf: Float)
    data class Ingredient(val name: String, val isAdditive: Boolean, val category: String?)

    // 「營養成分」「原料原產地」不算成分段的開頭；冒號可能被 OCR 漏掉
    private val SECTION = Regex("(?<!營養)(?:成分|成份|原料(?!原產地)|內容物)[:：]?(.*?)(?=營養標示|營養成分|營養成份|過敏原|保存|有效日期|有效期限|製造日期|淨重|內容量|原料原產地|原產地|產地|製造商|$)")

    /** OCR 常在中文字之間插空白、在成分段中換行，先全部去掉。 */
    fun section(text: String): String? =
        SECTION.find(text.replace(Regex("\\s+"), ""))?.groupValues?.get(1)?.takeIf { it.isNotEmpty() }

    /** 括號裡的子成分也各算一項。 */
    fun split(section: String): List<String> =
        section.split(Regex("[、，,;；。()（）]")).map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * 名稱或別名出現在這一項裡就算（取最長的那個），例如「己二烯酸鉀防腐劑」；
     * 都沒有時，含類別名稱（如「香料」「天然香料」）也算該類添加物。
     */
    fun match(name: String): Ingredient {
        val byName = AdditiveDb.entries.associateBy { it.name }
        val all = byName + AdditiveDb.aliases.mapNotNull { (a, n) -> byName[n]?.let { a to it } }
        val e = all.filterKeys { it in name }.maxByOrNull { it.key.length }?.value
        val cat = e?.category ?: AdditiveDb.categories.keys.firstOrNull { it in name }
        return Ingredient(name, cat != null, cat)
    }

    fun parse(section: String): List<Ingredient> = split(section).map { match(it) }
}

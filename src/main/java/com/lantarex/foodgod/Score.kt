/*
 * Turns a parsed ingredient list and the raw label text into a severity score built from three
 * parts. Complexity comes from the ingredient count (0–30) and density from the additive count
 * (0–40). Contradiction rules each add 10 and a readable note, capped at 30, so the total ranges
 * from 0 to 100 and level maps it to one of four tiers.
 */
package com.lantarex.foodgod

/**
 * 嚴重度分數：複雜度 + 添加物密度 + 矛盾加分，並列出每一條證據。
 */
object Score {

    data class Result(
        val total: Int,
        val level: String,
        val complexity: Int,
        val density: Int,
        val contradiction: Int,
        val notes: List<String>
    )

    /**
     * Bounds are inclusive: 20 falls in the lowest tier, 21 in the second, and 71 in the top tier.
     */
    fun level(total: Int): String = when {
        total <= 20 -> "小妖"
        total <= 45 -> "妖"
        total <= 70 -> "大妖"
        else -> "妖王"
    }

    /**
     * @param ingredients 已解析的成分
     * @param section 掃到的成分原文
     */
    fun compute(ingredients: List<IngredientParser.Ingredient>, section: String): Result {
        val notes = mutableListOf<String>()
        val adds = ingredients.filter { it.isAdditive }

        val complexity = when {
            ingredients.size <= 5 -> 0
            ingredients.size <= 10 -> 10
            ingredients.size <= 15 -> 18
            ingredients.size <= 20 -> 24
            else -> 30
        }

        var contradiction = 0

        // Exactly 20 ingredients already triggers this bonus while complexity is still only 24,
        // since complexity reaches 30 only above 20.
        if (ingredients.size >= 20) {
            notes += "成分 ${ingredients.size} 種，屬超加工食品特徵"
            contradiction += 10
        }

        val density = when {
            adds.isEmpty() -> 0
            adds.size == 1 -> 8
            adds.size <= 3 -> 16
            adds.size <= 5 -> 24
            adds.size <= 8 -> 32
            else -> 40
        }
        // 依賴比：添加物佔成分一半以上
        if (adds.size >= 5 && ingredients.isNotEmpty() &&
            adds.size * 100 / ingredients.size >= 50
        ) {
            // Uses an integer percentage: 5 additives among 10 ingredients gives 50 and qualifies,
            // 5 among 11 gives 45 and does not; fewer than 5 additives never qualifies.
            notes += "成分裡每 2 項就有 1 項是添加物"
            contradiction += 10
        }

        // 同時撞「甜味劑／著色劑／香料」中兩種以上 = 味覺補償組合
        val cats = adds.mapNotNull { it.category }.joinToString("／")
        val sweet = "甜味劑" in cats
        val color = "著色劑" in cats
        val flavor = "香料" in cats
        if (listOf(sweet, color, flavor).count { it } >= 2) {
            notes += "甜味劑／著色劑／香料並存，典型的風味補償組合"
            contradiction += 10
        }

        // 含氫化油或高果糖玉米糖漿
        if ("氫化" in section || "高果糖" in section) {
            notes += "含氫化油或高果糖玉米糖漿"
            contradiction += 10
        }

        // 標示與實際不符：標榜「不添加」某類，但成分裡找到該類添加物
        if ("不添加" in section || "無添加" in section) {
            for (term in listOf("防腐劑", "色素", "香料", "甜味劑")) {
                // "色素" is searched in the label text but looked up as "著色劑" in additive
                // categories; each of the four terms can add its own 10.
                if (("不添加$term" in section || "無添加$term" in section) &&
                    adds.any { term.replace("色素", "著色劑") in (it.category ?: "") }
                ) {
                    notes += "標榜「不添加$term」，但成分裡有${term}類添加物"
                    contradiction += 10
                }
            }
        }

        // The cap applies after every rule has run, so four triggered rules (40) count as 30.
        contradiction = contradiction.coerceAtMost(30)
        val total = complexity + density + contradiction
        return Result(total, level(total), complexity, density, contradiction, notes)
    }
}

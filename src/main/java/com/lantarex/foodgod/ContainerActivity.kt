/*
 * Lets the user pick one material and toggle any number of usage situations, then shows a result
 * card for that material and, when at least one situation is on, a verdict list from
 * Container.evaluate. All screen state lives in selectedId and chosen. Every chip click changes
 * that state, then calls buildSelectors and render, so the highlighted chips and the result always
 * come from the same state. onCreate must bind the four lateinit containers before either method
 * runs, because both write to them. mark and levelColor turn each Container.Level into the symbol
 * and color used in both the flag rows and the verdict rows.
 */
package com.lantarex.foodgod

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** 食安神模式：選材質 + 想這樣用 → 直接亮出你這種用法的結論（不需要拍照）。 */
class ContainerActivity : AppCompatActivity() {

    private lateinit var plasticBar: LinearLayout
    private lateinit var otherBar: LinearLayout
    private lateinit var situationBar: LinearLayout
    private lateinit var result: LinearLayout

    /**
     * If Container.byId finds no material for this id, render returns early and the result area
     * stays as it was.
     */
    private var selectedId = "5"
    /**
     * Toggling removes an entry that is already present, so the set has no duplicates; linkedSetOf
     * keeps the order in which situations were switched on when the set is passed to evaluate.
     */
    private val chosen = linkedSetOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        applySafeInsets(findViewById(R.id.rootContainer))

        plasticBar = findViewById(R.id.plasticBar)
        otherBar = findViewById(R.id.otherBar)
        situationBar = findViewById(R.id.situationBar)
        result = findViewById(R.id.containerResult)
        findViewById<TextView>(R.id.btnBackContainer).setOnClickListener { finish() }

        buildSelectors()
        render()
    }

    private fun buildSelectors() {
        // buildSelectors runs again after every click, so the old chips must be cleared first;
        // otherwise each click would add a second copy of every bar.
        plasticBar.removeAllViews(); otherBar.removeAllViews(); situationBar.removeAllViews()
        // Materials whose group is "塑膠" go to plasticBar, and every other group goes to otherBar;
        // both bars share the single selectedId, so only one material is highlighted at a time.
        Container.materials.filter { it.group == "塑膠" }.forEach { m ->
            plasticBar.addView(chip(m.short, m.id == selectedId, 12, 9) {
                selectedId = m.id; buildSelectors(); render()
            })
        }
        Container.materials.filter { it.group != "塑膠" }.forEach { m ->
            otherBar.addView(chip(m.short, m.id == selectedId, 12, 9) {
                selectedId = m.id; buildSelectors(); render()
            })
        }
        Container.situations.forEach { s ->
            situationBar.addView(chip(s, chosen.contains(s), 12, 8) {
                // A tap turns the situation off if it is in the set and on if it is not.
                if (s in chosen) chosen.remove(s) else chosen.add(s)
                buildSelectors(); render()
            })
        }
    }

    /** 一個可點的膠囊選項（選中會變深色系） */
    private fun chip(text: String, on: Boolean, padH: Int, padV: Int, onClick: () -> Unit): TextView =
        TextView(this).apply {
            // The explicit this is needed because the parameter text shadows the TextView
            // property.
            this.text = text
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            // Padding is given in dp and converted to pixels; for example, padH 12 at density 2.0
            // becomes 24 px on each side.
            setPadding(dp(padH), dp(padV), dp(padH), dp(padV))
            setTextColor(Color.parseColor(if (on) "#FFFFFF" else "#4A4239"))
            background = GradientDrawable().apply {
                cornerRadius = dp(18).toFloat()
                setColor(Color.parseColor(if (on) "#A62B1F" else "#FFFDF7"))
                setStroke(dp(1), Color.parseColor(if (on) "#A62B1F" else "#E2D8C3"))
            }
            isClickable = true
            setOnClickListener { onClick() }
            // The 6dp right margin spaces the chips in a row.
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 0, dp(6), 0) }
        }

    private fun render() {
        // The early return comes before removeAllViews, so an unknown id leaves the previous
        // result on screen instead of a blank area.
        val m = Container.byId(selectedId) ?: return
        result.removeAllViews()

        // 結果卡
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(14), dp(16), dp(14))
            background = GradientDrawable().apply {
                cornerRadius = dp(14).toFloat()
                setColor(Color.parseColor("#FFFDF7")); setStroke(dp(2), Color.parseColor("#C8A951"))
            }
        }
        card.addView(TextView(this).apply {
            text = m.name; setTextSize(TypedValue.COMPLEX_UNIT_SP, 21f); setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.parseColor("#1A1A1A"))
        })
        card.addView(TextView(this).apply {
            text = "${m.group}・${m.heat}"; setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            setTextColor(Color.parseColor("#6B6257")); setPadding(0, dp(3), 0, dp(8))
        })
        // The three rows show the material's microwave, hot-food and reuse levels, each turned
        // into a symbol and a color by flagRow.
        card.addView(flagRow("微波", m.microwave)); card.addView(flagRow("裝熱食", m.hotFood)); card.addView(flagRow("重複使用", m.reuse))
        card.addView(TextView(this).apply {
            text = "↑ 以上是「材質上限」，不代表你手上這個產品。實際產品標示的耐熱溫度通常更低。"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f); setTextColor(Color.parseColor("#9C9184"))
            setPadding(0, dp(8), 0, 0); setLineSpacing(dp(2).toFloat(), 1f)
        })
        card.addView(TextView(this).apply {
            text = m.risk; setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f); setTextColor(Color.parseColor("#1A1A1A"))
            setPadding(0, dp(10), 0, 0); setLineSpacing(dp(3).toFloat(), 1f)
        })
        card.addView(TextView(this).apply {
            text = "依據：${m.source}"; setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f); setTextColor(Color.parseColor("#9C9184"))
            setPadding(0, dp(8), 0, 0); setLineSpacing(dp(2).toFloat(), 1f)
        })
        result.addView(card)

        // 你這種用法的結論
        if (chosen.isNotEmpty()) {
            // The verdict box is built only when at least one situation is chosen; otherwise the
            // else branch shows a prompt instead.
            val verdict = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(16), dp(12), dp(16), dp(12))
                background = GradientDrawable().apply { cornerRadius = dp(14).toFloat(); setColor(Color.parseColor("#FFF8EC")); setStroke(dp(1), Color.parseColor("#E2D8C3")) }
                // The verdict box spans the full width under the card.
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT).apply { setMargins(0, dp(10), 0, 0) }
            }
            verdict.addView(TextView(this).apply {
                text = "你要這樣用，結論是："; setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f); setTypeface(typeface, Typeface.BOLD)
                setTextColor(Color.parseColor("#8E1B14")); setPadding(0, 0, 0, dp(6))
            })
            // One row is added for each item that evaluate returns, in the order returned, and
            // each row is colored by that item's level.
            for (v in Container.evaluate(m, chosen)) {
                verdict.addView(TextView(this).apply {
                    text = "${mark(v.level)}  ${v.text}"; setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                    setTextColor(Color.parseColor(levelColor(v.level))); setPadding(0, dp(4), 0, 0); setLineSpacing(dp(3).toFloat(), 1f)
                })
            }
            result.addView(verdict)
        } else {
            result.addView(TextView(this).apply {
                text = "上面勾一個「你打算怎麼用」（微波、酸性、高油…），這裡就會給結論。"
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f); setTextColor(Color.parseColor("#6B6257"))
                setPadding(0, dp(10), 0, 0)
            })
        }
    }

    /**
     * The label column has a fixed 96 dp width, so the level text lines up across the three rows.
     */
    private fun flagRow(label: String, level: Container.Level) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(3), 0, dp(3))
        addView(TextView(this@ContainerActivity).apply {
            text = label; setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f); setTextColor(Color.parseColor("#4A4239")); width = dp(96)
        })
        addView(TextView(this@ContainerActivity).apply {
            text = "${mark(level)} ${Container.label(level)}"; setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setTypeface(typeface, Typeface.BOLD); setTextColor(Color.parseColor(levelColor(level)))
        })
    }

    /**
     * Each of the four Level values gets its own symbol; levelColor below uses the same mapping
     * for colors.
     */
    private fun mark(l: Container.Level) = when (l) { Container.Level.OK -> "✓"; Container.Level.CARE -> "△"; Container.Level.NO -> "✗"; Container.Level.NA -> "—" }
    private fun levelColor(l: Container.Level) = when (l) { Container.Level.OK -> "#2E7D32"; Container.Level.CARE -> "#B8860B"; Container.Level.NO -> "#8E1B14"; Container.Level.NA -> "#9C9184" }
    /**
     * The toInt() cuts off the fraction; for example, 6 dp at density 2.625 is 15.75, which
     * becomes 15 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}

/*
 * Shows a guide screen with two tabs, usage limits and rescue self-help, which share one title and
 * one container. onCreate binds the views, wires the back button and both tabs, then calls render
 * once with the tab chosen by the launching intent. Each render call recolours the tabs, clears
 * the container and rebuilds it from the GuideContent sections for that tab. On the rescue tab it
 * also appends a button that opens RescueActivity.
 */
package com.lantarex.foodgod

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

/** 正確使用指南：「使用限制」與「受難自救」。 */
class GuideActivity : AppCompatActivity() {

    /**
     * All four views are bound in onCreate before the first render call, since render and paintTab
     * read them.
     */
    private lateinit var box: LinearLayout
    private lateinit var tvTitle: TextView
    private lateinit var btnLimits: Button
    private lateinit var btnRescue: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)
        applySafeInsets(findViewById(R.id.rootGuide))

        box = findViewById(R.id.guideBox); tvTitle = findViewById(R.id.tvGuideTitle)
        btnLimits = findViewById(R.id.btnTabLimits); btnRescue = findViewById(R.id.btnTabRescue)

        findViewById<TextView>(R.id.btnBackGuide).setOnClickListener { finish() }
        btnLimits.setOnClickListener { render(false) }
        btnRescue.setOnClickListener { render(true) }

        // A null intent or a missing "rescue" extra both yield false, so the screen opens on the
        // limits tab by default.
        render(intent?.getBooleanExtra("rescue", false) == true)
    }

    private fun render(rescue: Boolean) {
        tvTitle.text = if (rescue) "受難自救" else "使用限制"
        // Exactly one tab is painted active: limits when rescue is false, rescue when it is true.
        paintTab(btnLimits, !rescue); paintTab(btnRescue, rescue)
        // The container is rebuilt on every tab tap, so clearing it first keeps sections from
        // piling up after the previous tab's content.
        box.removeAllViews()
        val sections = if (rescue) GuideContent.rescue() else GuideContent.limits()
        // Each section adds two views, a bold title and then its body text.
        sections.forEach { s ->
            box.addView(TextView(this).apply {
                text = s.title; textSize = 15f; setTypeface(typeface, Typeface.BOLD)
                setTextColor(Color.parseColor("#8E1B14")); setPadding(0, dp(14), 0, dp(4)); letterSpacing = 0.03f
            })
            box.addView(TextView(this).apply {
                text = s.body; textSize = 13f; setTextColor(Color.parseColor("#1A1A1A"))
                setLineSpacing(dp(4).toFloat(), 1.0f)
            })
        }
        // Only the rescue tab gets the signal button, and it is added after all sections, so it
        // sits at the bottom.
        if (rescue) {
            box.addView(Button(this).apply {
                text = "開啟救難訊號（閃燈／哨子）"; textSize = 14f; setTextColor(Color.WHITE)
                background = getDrawable(R.drawable.btn_primary); stateListAnimator = null
                setOnClickListener { startActivity(Intent(this@GuideActivity, RescueActivity::class.java)) }
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(18) }
            })
        }
    }

    private fun paintTab(b: Button, active: Boolean) {
        b.setTextColor(Color.parseColor(if (active) "#FFFFFF" else "#A62B1F"))
        b.setBackgroundResource(if (active) R.drawable.btn_primary else R.drawable.btn_secondary)
    }

    /**
     * Converts dp to pixels and truncates, so at density 2.75, dp(14) gives 38.5, which becomes
     * 38.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}

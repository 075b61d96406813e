package com.lantarex.foodgod

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 添加物索引：搜尋名稱／英文名／編號／別名，依類別、是否見過篩選，點一列看說明。 */
class AdditiveIndexActivity : AppCompatActivity() {

    private lateinit var etSearch: EditText
    private lateinit var cbSeen: CheckBox
    private lateinit var chipBar: LinearLayout
    private lateinit var tvCount: TextView
    private lateinit var adapter: ArrayAdapter<AdditiveDb.Entry>

    /** 選中的類別代碼，"" 是全部 */
    private var code = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_additive_index)
        applySafeInsets(findViewById(R.id.additiveRoot))

        etSearch = findViewById(R.id.etSearch)
        cbSeen = findViewById(R.id.cbSeen)
        chipBar = findViewById(R.id.chipBar)
        tvCount = findViewById(R.id.tvCount)
        findViewById<TextView>(R.id.btnBackIndex).setOnClickListener { finish() }

        adapter = object : ArrayAdapter<AdditiveDb.Entry>(this, 0) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val v = convertView ?: layoutInflater.inflate(R.layout.row_additive, parent, false)
                val e = getItem(position)!!
                v.findViewById<TextView>(R.id.rowName).text =
                    if (e.nameEn.isEmpty()) e.name else "${e.name}  ${e.nameEn}"
                v.findViewById<TextView>(R.id.rowSub).text = "${e.category}・${e.id}"
                return v
            }
        }
        val list = findViewById<ListView>(R.id.list)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, pos, _ -> showDetail(adapter.getItem(pos)!!) }

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { render() }
        })
        cbSeen.setOnCheckedChangeListener { _, _ -> render() }

        lifecycleScope.launch {
            withContext(Dispatchers.IO) { AdditiveDb.ensureLoaded(this@AdditiveIndexActivity) }
            buildChips(); render()
        }
    }

    private fun buildChips() {
        // 單選：點了就換 code 並重畫整排，只留新的那顆亮著
        chipBar.removeAllViews()
        chipBar.addView(chip("全部", code == "") { code = ""; buildChips(); render() })
        for ((c, name) in AdditiveDb.categoryList()) {
            chipBar.addView(chip(name, code == c) { code = c; buildChips(); render() })
        }
    }

    private fun chip(text: String, on: Boolean, onClick: () -> Unit): TextView =
        TextView(this).apply {
            this.text = text
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            setPadding(dp(12), dp(8), dp(12), dp(8))
            setTextColor(Color.parseColor(if (on) "#FFFFFF" else "#4A4239"))
            background = GradientDrawable().apply {
                cornerRadius = dp(18).toFloat()
                setColor(Color.parseColor(if (on) "#A62B1F" else "#FFFDF7"))
                setStroke(dp(1), Color.parseColor(if (on) "#A62B1F" else "#E2D8C3"))
            }
            isClickable = true
            setOnClickListener { onClick() }
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 0, dp(6), 0) }
        }

    private fun render() {
        val shown = filter(etSearch.text.toString(), code, cbSeen.isChecked)
        adapter.clear(); adapter.addAll(shown)
        tvCount.text = "共 ${shown.size} 項"
    }

    private fun showDetail(e: AdditiveDb.Entry) {
        val msg = "${e.category}：${AdditiveDb.plainCategory(e.category)}\n\n" +
            "可以問：${AdditiveDb.question(e.category)}\n\n" +
            "使用範圍：\n${e.useScope.ifEmpty { "（未收錄）" }}\n\n限制：\n${e.restriction.ifEmpty { "（未收錄）" }}"
        AlertDialog.Builder(this, R.style.Theme_Spike_Dialog)
            .setTitle(if (e.nameEn.isEmpty()) e.name else "${e.name}（${e.nameEn}）")
            .setMessage(msg)
            .setPositiveButton("知道了", null)
            .show()
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    companion object {
        /** 搜尋字比對名稱、英文名（不分大小寫）、編號或別名；再依類別代碼（"" 不限）與只看見過的篩選。 */
        fun filter(q: String, code: String, seenOnly: Boolean): List<AdditiveDb.Entry> {
            val s = q.trim()
            // 別名含搜尋字 → 它指向的標準名稱
            val byAlias = if (s.isEmpty()) emptySet() else
                AdditiveDb.aliases.filterKeys { it.contains(s, true) }.values.toSet()
            return AdditiveDb.entries.filter { e ->
                (s.isEmpty() || e.name.contains(s, true) || e.nameEn.contains(s, true) ||
                    e.id.contains(s, true) || e.name in byAlias) &&
                    (code.isEmpty() || e.categoryCode == code) && (!seenOnly || e.seen > 0)
            }
        }
    }
}

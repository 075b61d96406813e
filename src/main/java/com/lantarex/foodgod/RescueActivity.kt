package com.lantarex.foodgod

import android.os.Bundle
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** 救難訊號：SOS 閃燈與哨音。 */
class RescueActivity : AppCompatActivity() {

    private lateinit var sos: SosSignal
    private val whistle = Whistle()
    private lateinit var swTorch: Switch
    private lateinit var swWhistle: Switch
    private lateinit var tvTorchState: TextView
    private lateinit var tvWhistleState: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rescue)
        applySafeInsets(findViewById(R.id.rootRescue))

        sos = SosSignal(this)
        swTorch = findViewById(R.id.swTorch); swWhistle = findViewById(R.id.swWhistle)
        tvTorchState = findViewById(R.id.tvTorchState); tvWhistleState = findViewById(R.id.tvWhistleState)
        val tvStatus = findViewById<TextView>(R.id.tvRescueStatus)
        val statusText = tvStatus.text

        findViewById<TextView>(R.id.btnBackRescue).setOnClickListener { finish() }
        swTorch.setOnCheckedChangeListener { _, on ->
            // 打不開就把開關扳回去；扳回去會再進來一次走 stop
            if (!on) sos.stop() else if (!sos.start { tvStatus.text = it }) swTorch.isChecked = false
            else tvStatus.text = statusText
            showState()
        }
        swWhistle.setOnCheckedChangeListener { _, on ->
            if (on) whistle.start() else whistle.stop()
            showState()
        }
        showState()
    }

    /** 離開（關掉）這個畫面才停；關螢幕省電時訊號照樣在發 */
    override fun onDestroy() {
        super.onDestroy()
        sos.stop()
        whistle.stop()
    }

    private fun showState() {
        tvTorchState.text = if (swTorch.isChecked) "閃燈：開，正在打 SOS" else "閃燈：關"
        tvWhistleState.text = if (swWhistle.isChecked) "哨音：開，正在響" else "哨音：關"
    }
}

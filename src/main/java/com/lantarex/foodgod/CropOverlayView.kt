/*
 * Draws a dimmed overlay with a full-width frame. The user can drag the frame up or down, but its
 * height stays fixed, and cropRectInBitmap maps it to a rectangle in bitmap pixels. The frame is
 * stored as ratios of the view size, and frameRect turns them into pixels from the current width
 * and height, so drawing, touch hit-testing and cropping all use the same rectangle.
 */
package com.lantarex.foodgod

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.max
import kotlin.math.min

/**
 * 疊在拍照預覽上的「營養成分表取景框」。你只要拖這個框的上下位置，
 * 把它壓在營養成分表上就好——它蓋多大，裁出來就多大（不用再調寬高，不會歪）。
 * 裁切時依「框」相對「畫面」的位置換算回原圖座標。
 */
class CropOverlayView(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    // 取景框相對整張畫面的比例（左、右固定；上、下手動推/拉）
    private val leftRatio = 0.04f
    private val rightRatio = 0.96f
    /**
     * The setter limits top to 1 - heightRatio, so the frame's bottom stays inside the view; with
     * height 0.30 the highest allowed top is 0.70.
     */
    var topRatio = 0.34f
        set(v) { field = v.coerceIn(0f, 1f - heightRatio); invalidate() }
    var heightRatio = 0.30f        // 框的高度
        private set

    private val dim = Paint().apply { color = Color.argb(150, 0, 0, 0) }
    private val frame = Paint().apply {
        color = Color.parseColor("#CEAE54"); style = Paint.Style.STROKE
        strokeWidth = 6f; isAntiAlias = true
    }
    private val corner = Paint().apply { color = Color.parseColor("#CEAE54"); style = Paint.Style.FILL }

    private fun frameRect(): RectF {
        val l = width * leftRatio; val r = width * rightRatio
        val t = height * topRatio
        // The min() caps the bottom at the view height.
        val b = min(height.toFloat(), t + height * heightRatio)
        return RectF(l, t, r, b)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Before layout the size is zero, so nothing is drawn.
        if (width == 0 || height == 0) return
        val f = frameRect()
        // 框外壓暗：高亮「框內」
        canvas.drawRect(0f, 0f, width.toFloat(), f.top, dim)
        canvas.drawRect(0f, f.bottom, width.toFloat(), height.toFloat(), dim)
        canvas.drawRect(0f, f.top, f.left, f.bottom, dim)
        canvas.drawRect(f.right, f.top, width.toFloat(), f.bottom, dim)
        canvas.drawRect(f, frame)
        // 四角加粗裝飾（掃描器感）
        val cs = 26f; val ct = 8f
        canvas.drawRect(f.left, f.top, f.left + cs, f.top + ct, corner)
        canvas.drawRect(f.left, f.top, f.left + ct, f.top + cs, corner)
        canvas.drawRect(f.right - cs, f.top, f.right, f.top + ct, corner)
        canvas.drawRect(f.right - ct, f.top, f.right, f.top + cs, corner)
        canvas.drawRect(f.left, f.bottom - ct, f.left + cs, f.bottom, corner)
        canvas.drawRect(f.left, f.bottom - cs, f.left + ct, f.bottom, corner)
        canvas.drawRect(f.right - cs, f.bottom - ct, f.right, f.bottom, corner)
        canvas.drawRect(f.right - ct, f.bottom - cs, f.right, f.bottom, corner)
    }

    // 拖曳框的上下位置（只動 Y，寬高固定；這樣框蓋多大就裁多大，絕不歪）
    private var dragging = false
    private var grabOffset = 0f
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val f = frameRect()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Touches up to 80 px above or below the frame still start a drag, which makes a
                // thin frame easier to grab.
                if (event.y in (f.top - 80f)..(f.bottom + 80f)) {   // 按在框附近才拖
                    // grabOffset keeps the distance between the finger and the frame top, so the
                    // frame does not jump to the finger when a drag starts.
                    dragging = true; grabOffset = event.y - f.top
                    // Stops the parent from taking over the gesture while the frame is being
                    // dragged.
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                // Returning true on DOWN, even outside the frame, is what lets this view receive
                // the following MOVE and UP events.
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // The max(1, height) avoids dividing by zero; for example, y 500 with offset 20 on
                // a 1600 px view gives topRatio 0.30, and the setter then clamps it.
                if (dragging) { topRatio = (event.y - grabOffset) / max(1, height) }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) { dragging = false; parent?.requestDisallowInterceptTouchEvent(false) }
                return true
            }
        }
        return true
    }

    /**
     * 把「框」相對「畫面」的位置，換算成「原圖bitmap 裡要裁的區塊」。
     * 做法：先算出畫面上圖片實際佔用的矩形（扣掉置中留白），再看框落在這塊之內的比例。
     */
    fun cropRectInBitmap(bmpW: Int, bmpH: Int, viewW: Int, viewH: Int): Rect {
        // Taking the smaller scale matches a fit-center image; for example, a 3000x4000 bitmap in
        // a 1080x1920 view gives scale 0.36, a 1080x1440 image and offY 240.
        val scale = min(viewW / bmpW.toFloat(), viewH / bmpH.toFloat())
        val dw = bmpW * scale; val dh = bmpH * scale
        val offX = (viewW - dw) / 2f; val offY = (viewH - dh) / 2f
        val f = frameRect()
        // frameRect uses this view's own size, so the mapping is consistent only when viewW and
        // viewH match this view's size; for example, a frame top at 0.34×1920 = 652.8 maps to
        // (652.8−240)/0.36, which is bitmap row 1146.
        val left = ((f.left - offX) / scale).toInt()
        val top = ((f.top - offY) / scale).toInt()
        val right = ((f.right - offX) / scale).toInt()
        val bottom = ((f.bottom - offY) / scale).toInt()
        // The clamps keep the rectangle inside the bitmap and at least 1 px wide and tall, even
        // when the frame lies partly or fully in the letterbox margins.
        val l = left.coerceIn(0, bmpW - 1); val t = top.coerceIn(0, bmpH - 1)
        val ri = right.coerceIn(l + 1, bmpW); val b = bottom.coerceIn(t + 1, bmpH)
        return Rect(l, t, ri, b)
    }
}

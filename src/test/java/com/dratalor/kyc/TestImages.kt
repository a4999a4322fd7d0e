package com.dratalor.kyc

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import com.dratalor.kyc.stub.server.KycServerStub

/**
 * Pictures drawn for the stand-ins' pixel rules (see their file headers): skin-coloured faces and
 * hands on plain backgrounds, and an ID front carrying the server stand-in's machine-readable strip.
 */
object TestImages {
    val SKIN = Color.rgb(224, 172, 140)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private fun canvas(width: Int, height: Int, background: Int): Pair<Bitmap, Canvas> {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        return bitmap to Canvas(bitmap).apply { drawColor(background) }
    }

    private fun Canvas.fill(color: Int, rect: RectF, oval: Boolean = false) {
        paint.color = color
        if (oval) drawOval(rect, paint) else drawRect(rect, paint)
    }

    /** A face filling the middle of the frame; open eyes are dark ovals, closed ones are not drawn */
    fun face(eyesOpen: Boolean, skin: Int = SKIN, width: Int = 480, height: Int = 640): Bitmap {
        val (bitmap, canvas) = canvas(width, height, Color.rgb(40, 70, 160))
        val box = RectF(width * 0.15f, height * 0.12f, width * 0.85f, height * 0.88f)
        canvas.fill(skin, box, oval = true)
        if (eyesOpen) {
            for (cx in listOf(0.32f, 0.68f)) {
                val x = box.left + box.width() * cx
                val y = box.top + box.height() * 0.38f
                canvas.fill(Color.rgb(30, 20, 20), RectF(x - box.width() * 0.09f, y - box.height() * 0.05f, x + box.width() * 0.09f, y + box.height() * 0.05f), oval = true)
            }
        }
        return bitmap
    }

    /** An ID front: a face photo on the left, the strip holding [text] in the bottom quarter */
    fun idFront(text: String, width: Int = 640, height: Int = 480): Bitmap {
        val (bitmap, canvas) = canvas(width, height, Color.WHITE)
        canvas.fill(SKIN, RectF(width * 0.04f, height * 0.08f, width * 0.30f, height * 0.65f), oval = true)
        val rows = KycServerStub.encodeStrip(text)
        rows.forEachIndexed { r, cells ->
            cells.forEachIndexed { c, black ->
                if (black) {
                    val top = height * 0.75f + r * height / 4f / rows.size
                    canvas.fill(Color.BLACK, RectF(c * width / cells.size.toFloat(), top, (c + 1) * width / cells.size.toFloat(), top + height / 4f / rows.size))
                }
            }
        }
        return bitmap
    }

    fun idBack(width: Int = 640, height: Int = 480): Bitmap =
        canvas(width, height, Color.rgb(200, 210, 230)).first

    /** A hand: a palm at the bottom and [fingers] upright fingers filling the top of the frame */
    fun hand(fingers: Int, width: Int = 480, height: Int = 640): Bitmap {
        val (bitmap, canvas) = canvas(width, height, Color.rgb(20, 20, 30))
        canvas.fill(SKIN, RectF(width * 0.15f, height * 0.62f, width * 0.85f, height.toFloat()))
        val step = width * 0.7f / fingers
        repeat(fingers) { i ->
            val left = width * 0.15f + i * step + step * 0.2f
            canvas.fill(SKIN, RectF(left, height * 0.05f, left + step * 0.6f, height * 0.66f))
        }
        return bitmap
    }
}

/*
 * Draws the text twice. onDraw first paints the laid-out text as an outline, using the view's own
 * paint in stroke style. TextView then draws the filled text over it, so only the outer part of
 * the outline shows. create sets the size, colours, text and stroke settings; a stroke width of 0
 * draws no outline.
 */
package com.torvinor.module.notice.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.widget.TextView

/**
 * A text drawn with an outline of strokeColour, strokeWidth px wide, under the filled text.
 */
class StrokeTextView(context: Context) : TextView(context) {
    private var strokeColour = 0
    private var strokeWidth = 0f

    override fun onDraw(canvas: Canvas) {
        val textLayout = layout
        // Until the text is laid out, or when the width is 0, only the normal fill is drawn.
        if (textLayout != null && strokeWidth > 0) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = strokeWidth
            paint.color = strokeColour
            canvas.save()
            // Layout draws from its own origin, so the canvas is shifted by the padding TextView
            // uses for its text; otherwise the outline would sit off the fill.
            canvas.translate(compoundPaddingLeft.toFloat(), extendedPaddingTop.toFloat())
            textLayout.draw(canvas)
            canvas.restore()
            // The paint is shared with super.onDraw, so it goes back to FILL for the second pass.
            paint.style = Paint.Style.FILL
        }
        super.onDraw(canvas)
    }

    companion object {
        /**
         * size is in sp, colours are ARGB.
         */
        @JvmStatic
        fun create(context: Context, size: Int, colour: Int, text: String?, strokeColour: Int, strokeWidth: Int): StrokeTextView {
            return StrokeTextView(context).apply {
                // This setter takes the value in sp, so size 14 gives 14sp.
                textSize = size.toFloat()
                setTextColor(colour)
                this.text = text
                this.strokeColour = strokeColour
                this.strokeWidth = strokeWidth.toFloat()
            }
        }
    }
}

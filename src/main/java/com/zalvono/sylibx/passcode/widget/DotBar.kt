/*
 * Draws a row of dot images for passcode entry and shows progress by filling the leading dots. The
 * dot drawable is read from the DotBar style attribute at construction, the dots are added once
 * inflation finishes, and setDot then switches each dot's drawable level between filled and empty.
 */
package com.zalvono.sylibx.passcode.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import com.zalvono.sylibx.passcode.R

open class DotBar(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs) {
    private val dotViewList = ArrayList<ImageView>()

    val dotList: List<ImageView>
        get() = dotViewList

    private var dotResId = 0
    private var currentDots = 0

    init {
        val typedArray = context.theme.obtainStyledAttributes(
            attrs, R.styleable.DotBar, 0, 0
        )
        try {
            dotResId = typedArray.getResourceId(
                R.styleable.DotBar_dot, R.drawable.level_dot_l
            )
        } finally {
            typedArray.recycle()
        }
    }

    val currentDot: Int
        get() = currentDots

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Creates exactly four dots, so any count above four fills them all.
        for (i in 0..3) {
            val child = ImageView(context)
            child.setImageResource(dotResId)
            val size =
                child.getResources().getDimensionPixelOffset(R.dimen.dotbar_box_size)
            val param = LayoutParams(size, size)
            val padding =
                child.getResources().getDimensionPixelOffset(R.dimen.dotbar_padding)
            child.setLayoutParams(param)
            child.setPadding(padding, padding, padding, padding)
            dotViewList.add(child)
            addView(child)
        }
    }

    fun setDot(dots: Int) {
        // Because currentDots starts at 0, an early setDot(0) does nothing and the dots keep level
        // 0.
        if (currentDots != dots) {
            currentDots = dots
            changeDot(dots)
        }
    }

    // Fills the first `dots` dots by setting their drawable level.
    private fun changeDot(dots: Int) {
        // For dots = 2, level starts at 20: dots 0 and 1 get 10, then level reaches 0 and dots 2
        // and 3 get 0.
        var level = dots * LEVEL_PER_DOT
        for (dot in dotViewList) {
            dot.setImageLevel(if ((level - LEVEL_PER_DOT) >= 0) LEVEL_PER_DOT else 0)
            level -= LEVEL_PER_DOT
        }
    }

    companion object {
        private const val LEVEL_PER_DOT = 10
    }
}

package com.zalvono.sylibx.ui.style

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.core.graphics.Insets
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

object InsetsHelper {

    /**
     * Apply window insets to the view.
     *
     * @param direction directional insets to apply
     * @param mode padding mode (default: padding)
     * @param dispatchToChildren true to dispatch insets after applying them on target view
     * @param typeMask returns a mask to indicate what systems insets should be used. The parameter is a default mask.
     * @param onSystemInsetsChanged an optional callback to emit changes on system insets
     *
     * @see ViewCompat.setOnApplyWindowInsetsListener
     */
    fun View.applyWindowInsets(
        direction: Direction,
        mode: Mode = Mode.PADDING,
        dispatchToChildren: Boolean = false,
        typeMask: (Int) -> Int = { it },
        onSystemInsetsChanged: (systemInsets: Insets) -> Unit = {},
    ) {
        // Verify condition
        val view = this
        val context = view.context
        // When the condition says no, no listener is installed and the view keeps its layout
        // values.
        if (!shouldApplyInsets(context)) return

        ViewCompat.setOnApplyWindowInsetsListener(view, object : OnApplyWindowInsetsListener {
            /**
             * Cache initial insets.
             */
            private val initialInsets by lazy { resolveInsets(view, mode) }

            override fun onApplyWindowInsets(applyingView: View, insets: WindowInsetsCompat): WindowInsetsCompat =

                // Grab system insets
                insets.getInsets(typeMask(defaultTypeMask)).let { systemInsets ->

                    Rect(
                        initialInsets.left + systemInsets.left * direction.left,
                        initialInsets.top + systemInsets.top * direction.top,
                        initialInsets.right + systemInsets.right * direction.right,
                        initialInsets.bottom + systemInsets.bottom * direction.bottom,
                    ).also {
                        onSystemInsetsChanged(systemInsets) // callback for update
                        updateInsets(applyingView, mode, it) // apply insets
                    }

                }.let { if (dispatchToChildren) insets else WindowInsetsCompat.CONSUMED }
        })
    }

    /**
     * The same as [View.applyWindowInsets], for callers that pass the view as an argument.
     *
     * @param onApply called with the system insets each time they are applied
     */
    @JvmName("applyWindowInsetsOf")
    fun applyWindowInsets(
        view: View,
        direction: Direction,
        mode: Mode = Mode.PADDING,
        dispatchToChildren: Boolean = false,
        typeMask: (Int) -> Int = { it },
        onApply: (systemInsets: Insets) -> Unit = {},
    ) = view.applyWindowInsets(direction, mode, dispatchToChildren, typeMask, onApply)

    fun interface ApplyInsetsCondition {
        fun shouldApplyInsets(context: Context): Boolean
    }

    /**
     * By default insets apply only on API 30 (R) and above; setApplyInsetsCondition replaces the
     * rule for every later call.
     */
    private var applyCondition: ApplyInsetsCondition = ApplyInsetsCondition { Build.VERSION.SDK_INT >= Build.VERSION_CODES.R }
    fun setApplyInsetsCondition(condition: ApplyInsetsCondition) {
        applyCondition = condition
    }

    fun shouldApplyInsets(context: Context) = applyCondition.shouldApplyInsets(context)

    fun enableEdgeToEdge(activity: ComponentActivity) {
        // Edge-to-edge is turned on only under the same condition, so content is never drawn under
        // the system bars without the insets being applied.
        if (shouldApplyInsets(activity)) {
            activity.enableEdgeToEdge()
        }
    }

    private val defaultTypeMask = WindowInsetsCompat.Type.systemBars() or
            WindowInsetsCompat.Type.displayCutout() or WindowInsetsCompat.Type.tappableElement()

    /**
     * Resolve insets for the view.
     */
    internal fun resolveInsets(view: View, mode: Mode): Rect = when (mode) {
        Mode.PADDING -> Rect(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom)

        // Layout params without margins resolve to a zero rect.
        Mode.MARGIN -> when (val lp = view.layoutParams) {
            is ViewGroup.MarginLayoutParams -> Rect(lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin)
            else -> Rect()
        }
    }

    internal fun updateInsets(view: View, mode: Mode, rect: Rect) {
        when (mode) {
            Mode.PADDING -> view.setPadding(rect.left, rect.top, rect.right, rect.bottom)
            Mode.MARGIN -> {
                // This cast throws if the view's layout params have no margins, even though
                // resolveInsets tolerates that case.
                val lp = view.layoutParams as ViewGroup.MarginLayoutParams
                lp.leftMargin = rect.left
                lp.topMargin = rect.top
                lp.rightMargin = rect.right
                lp.bottomMargin = rect.bottom
                // Setting the params again is what makes the view take the new margins on its next
                // layout.
                view.layoutParams = lp
            }
        }
    }

    /**
     * Each side holds one bit, so directions combine with or and the getters read the bits back as
     * 0 or 1.
     */
    @JvmInline
    value class Direction private constructor(private val mask: Int) {

        val left: Int
            get() = ((mask and LEFT.mask) != 0).toInt()

        val top: Int
            get() = ((mask and TOP.mask) != 0).toInt()

        val bottom: Int
            get() = ((mask and BOTTOM.mask) != 0).toInt()

        val right: Int
            get() = ((mask and RIGHT.mask) != 0).toInt()

        infix fun or(other: Direction): Direction = Direction(mask or other.mask)

        companion object {
            /**
             * No directional insets.
             */
            val NONE = Direction(0)

            /**
             * Left directional insets
             */
            val LEFT = Direction(1 shl 3)

            /**
             * Top directional insets
             */
            val TOP = Direction(1 shl 2)

            /**
             * Right directional insets
             */
            val RIGHT = Direction(1 shl 1)

            /**
             * Bottom directional insets
             */
            val BOTTOM = Direction(1 shl 0)

            /**
             * Horizontal directional insets, equivalent to `LEFT or RIGHT`.
             */
            val HORIZONTAL = LEFT or RIGHT

            /**
             * Vertical directional insets, equivalent to `TOP or BOTTOM`.
             */
            val VERTICAL = TOP or BOTTOM

            /**
             * All directional insets, equivalent to `LEFT or RIGHT or TOP or BOTTOM`.
             */
            val ALL = HORIZONTAL or VERTICAL
        }
    }

    /**
     * Configure how padding should be changed
     */
    enum class Mode {
        /**
         * Change padding of a view
         */
        PADDING,

        /**
         * Change margin of a view
         */
        MARGIN,
    }
}

private fun Boolean.toInt(): Int = if (this) 1 else 0

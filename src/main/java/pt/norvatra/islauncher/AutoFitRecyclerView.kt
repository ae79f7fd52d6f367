/*
 * Lays a RecyclerView out as a grid whose column count follows its measured width. The column
 * width is read once from the XML attributes, and every measure pass resets the span count to the
 * width divided by it.
 */
package pt.norvatra.islauncher

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A grid whose number of columns is as many android:columnWidth columns as fit its width, at least
 * one.
 */
class AutoFitRecyclerView(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {

    private val gridLayoutManager = GridLayoutManager(context, 1)

    private val columnWidth: Int = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.columnWidth)).run {
        val width = getDimensionPixelSize(0, 0)
        recycle()
        width
    }

    init {
        layoutManager = gridLayoutManager
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        super.onMeasure(widthSpec, heightSpec)
        if (columnWidth > 0) {
            // For example, 1000 px wide with 300 px columns gives 3, and 200 px gives 1; with no
            // columnWidth (0) the span stays 1.
            gridLayoutManager.spanCount = maxOf(1, measuredWidth / columnWidth)
        }
    }
}

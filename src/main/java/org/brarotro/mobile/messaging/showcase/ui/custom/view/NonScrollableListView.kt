/*
 * Sizes a ListView to the full height of its rows, so the list itself never has to scroll.
 */
package org.brarotro.mobile.messaging.showcase.ui.custom.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ListView

class NonScrollableListView : ListView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Integer.MAX_VALUE shr 2 fits in the 30 size bits of a MeasureSpec, and AT_MOST lets the
        // list report its total row height.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE shr 2, View.MeasureSpec.AT_MOST))
        layoutParams.height = measuredHeight
    }
}

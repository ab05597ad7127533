/*
 * Turns each "[img src=name/]" marker in text set on this view into an ImageSpan that draws the
 * drawable resource with that name. setText sends the text through createSpannable, which copies
 * it into a new Spannable. insertImageSpans then scans that copy with a regex and attaches the
 * spans. The result is stored as SPANNABLE so the spans stay with the text.
 */
package org.brarotro.mobile.messaging.showcase.ui.custom.view

import android.content.Context
import android.text.Spannable
import android.text.style.ImageSpan
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import java.util.regex.Pattern

class TextViewWithImages : AppCompatTextView {

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context) : super(context)

    /**
     * TextView's one-argument setText ends up here, and the caller's BufferType is replaced by
     * SPANNABLE.
     */
    override fun setText(text: CharSequence, type: TextView.BufferType) {
        super.setText(createSpannable(context, text), TextView.BufferType.SPANNABLE)
    }

    companion object {

        private val factory = Spannable.Factory.getInstance()

        private fun createSpannable(context: Context, text: CharSequence): Spannable {
            val spannable = factory.newSpannable(text)
            insertImageSpans(context, spannable)
            return spannable
        }

        private fun insertImageSpans(context: Context, spannable: Spannable): Boolean {
            var imageInserted = false
            // matches markup of the form "[img src=drawableName/]"
            val matcher = Pattern.compile("\\Q[img src=\\E([a-zA-Z0-9_]+?)\\Q/]\\E").matcher(spannable)
            // Each match covers the whole marker; group 1 is only the drawable name.
            while (matcher.find()) {

                var canInsertImageSpan = true
                // An existing ImageSpan that lies wholly inside the marker is removed. A span
                // reaching outside it blocks the new one. For example, a span over 0..20 around a
                // marker at 5..18 sets canInsertImageSpan to false.
                for (span in spannable.getSpans(matcher.start(), matcher.end(), ImageSpan::class.java)) {

                    if (spannable.getSpanStart(span) >= matcher.start() && spannable.getSpanEnd(span) <= matcher.end()) {
                        // Technically it is possible to insert an ImageSpan between
                        // the start and end of another ImageSpan.
                        // Lets prevent that.
                        spannable.removeSpan(span)
                    } else {
                        canInsertImageSpan = false
                        break
                    }
                }

                val markup = spannable.subSequence(matcher.start(1), matcher.end(1)).toString()
                val drawableName = markup.trim { it <= ' ' }
                // getIdentifier returns 0 when this package has no drawable of that name.
                val resId = context.resources.getIdentifier(drawableName, "drawable", context.packageName)
                if (canInsertImageSpan) {
                    imageInserted = true
                    spannable.setSpan(
                            ImageSpan(context, resId),
                            matcher.start(),
                            matcher.end(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }

            // True when at least one ImageSpan was set.
            return imageInserted
        }
    }
}

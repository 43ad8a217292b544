/*
 * Places two text children, title and artist, side by side on one row and centres them as a pair
 * within this group's width. The title sits on the left when left-aligned, and the artist sits
 * there otherwise. Both children are looked up by id after inflation and first measured against
 * the full parent width. If they plus their inner margins overflow, the artist is capped at 40% of
 * the space left after margins and the title gets the rest. onLayout reuses those measured widths,
 * and changing the alignment triggers a fresh measure and layout.
 */
package com.evlevan.crossdj.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evlevan.crossdj.R
import kotlin.math.roundToInt

class TitleArtistViewGroup @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    lateinit var artistView: TextView
    lateinit var titleView: TextView
    /**
     * Decides which child goes on the left and which pair of margins forms the gap; it changes
     * only through setLeftAligned.
     */
    private var isLeftAligned = true

    override fun checkLayoutParams(p: LayoutParams?): Boolean {
        // Only margin params are accepted, because onMeasure and onLayout cast both children's
        // params to MarginLayoutParams.
        return (p is MarginLayoutParams) // allow for margins
    }

    override fun generateDefaultLayoutParams(): LayoutParams {
        return MarginLayoutParams(MarginLayoutParams.WRAP_CONTENT, MarginLayoutParams.MATCH_PARENT)
    }

    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams {
        return MarginLayoutParams(context, attrs)
    }

    override fun generateLayoutParams(p: LayoutParams?): LayoutParams {
        return MarginLayoutParams(p)
    }

    fun isLeftAligned() = isLeftAligned

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Both lookups must succeed before the first measure, since onMeasure and onLayout read
        // these lateinit fields.
        titleView = findViewById<TextView>(R.id.songTitle)!!
        artistView = findViewById<TextView>(R.id.songArtist)!!
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val mlpTitle = titleView.layoutParams as MarginLayoutParams
        val mlpArtist = artistView.layoutParams as MarginLayoutParams
        if (isLeftAligned) {
            // The gap counts only the title's end margin and the artist's start margin; the outer
            // margins are ignored.
            val totalWidth =
                titleView.measuredWidth + artistView.measuredWidth + mlpTitle.marginEnd + mlpArtist.marginStart
            // For example, width 300 and totalWidth 200 put the title at 50 and end the artist at
            // 250, leaving the gap between them; both tops sit at 0.
            titleView.layout(
                (width - totalWidth) / 2,
                0,
                (width - totalWidth) / 2 + titleView.measuredWidth,
                titleView.measuredHeight
            )
            artistView.layout(
                (width + totalWidth) / 2 - artistView.measuredWidth,
                0,
                (width + totalWidth) / 2,
                artistView.measuredHeight
            )
        } else {
            // Mirror of the branch above: the artist goes first, and the gap is the title's start
            // margin plus the artist's end margin.
            val totalWidth =
                titleView.measuredWidth + artistView.measuredWidth + mlpTitle.marginStart + mlpArtist.marginEnd
            artistView.layout(
                (width - totalWidth) / 2,
                0,
                (width - totalWidth) / 2 + artistView.measuredWidth,
                artistView.measuredHeight
            )
            titleView.layout(
                (width + totalWidth) / 2 - titleView.measuredWidth,
                0,
                (width + totalWidth) / 2,
                titleView.measuredHeight
            )
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val parentWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val parentHeight = View.MeasureSpec.getSize(heightMeasureSpec)

        // Each child gets exactly the parent's height, whatever its own layout params say.
        val parentHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
            parentHeight,
            View.MeasureSpec.EXACTLY
        )

        val mlpTitle = titleView.layoutParams as MarginLayoutParams
        titleView.measure(
            View.MeasureSpec.makeMeasureSpec(
                parentWidth,
                View.MeasureSpec.AT_MOST
            ),
            parentHeightMeasureSpec
        )

        val mlpArtist = artistView.layoutParams as MarginLayoutParams
        artistView.measure(
            View.MeasureSpec.makeMeasureSpec(
                parentWidth,
                View.MeasureSpec.AT_MOST
            ),
            parentHeightMeasureSpec
        )

        val totalMargin = if (isLeftAligned) {
            mlpTitle.marginEnd + mlpArtist.marginStart
        } else {
            mlpTitle.marginStart + mlpArtist.marginEnd
        }

        val titleWidth = titleView.measuredWidth
        var artistWidth = artistView.measuredWidth
        val totalWidth = titleWidth + artistWidth + totalMargin
        // For example, parentWidth 300, margins 20, title 250 and artist 150 give 420, so
        // noMarginWidth is 280 and the artist cap is 112, leaving the title at most 168.
        if (totalWidth > parentWidth) {
            val noMarginWidth = parentWidth - totalMargin

            val maxArtistWidth = (noMarginWidth) * 0.4f
            // An artist already under its 40% share keeps its width, so the title receives
            // everything that remains.
            if (artistWidth > maxArtistWidth) {
                artistView.measure(
                    View.MeasureSpec.makeMeasureSpec(
                        maxArtistWidth.roundToInt(), View.MeasureSpec.AT_MOST
                    ), parentHeightMeasureSpec
                )
                artistWidth = artistView.measuredWidth
            }

            titleView.measure(
                View.MeasureSpec.makeMeasureSpec(
                    noMarginWidth - artistWidth,
                    View.MeasureSpec.AT_MOST
                ),
                parentHeightMeasureSpec
            )
        }
    }

    fun setLeftAligned(value: Boolean) {
        // Returning early on an unchanged value avoids a needless requestLayout.
        if (value == isLeftAligned) return
        isLeftAligned = value
        requestLayout()
    }
}

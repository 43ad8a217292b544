/*
 * Lays out one song row from seven child views found by id. The artwork sits at the left and a
 * menu button at the right, both centred vertically. Between them, the title is on top and the
 * artist/album line is at the bottom, with the duration right after it. The BPM value (top) and
 * key value (bottom) sit just left of the menu. onMeasure first sizes the fixed-width and
 * right-hand pieces, then gives the title and artist line whatever width remains. onLayout places
 * each child from those measured sizes and the children's margins.
 */
package com.evlevan.crossdj.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.common.widgets.ContextMenuReyclerView;
import com.evlevan.crossdj.R;

public final class RowSongLayout extends ViewGroup {
    /**
     * Filled once in onFinishInflate and read by every measure and layout pass without null
     * checks, so the inflated content must contain all seven ids.
     */
    private View mSongArtworkView, mSongTitleView, mSongArtistAlbumView, mSongDurationView, mSongBpmView, mSongKeyView,
            mItemMenuView;

    public RowSongLayout(Context context) {
        super(context);
    }

    public RowSongLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RowSongLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    public RowSongLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Returning MarginLayoutParams for XML-inflated children is what lets onMeasure and
        // onLayout cast every child's params and read its margins.
        return new ViewGroup.MarginLayoutParams(getContext(), attrs);
    }

    @Override
    public boolean isInTouchMode() {
        // When the row sits directly inside a ContextMenuReyclerView it reports that list's
        // answer; otherwise it falls back to the default view behaviour.
        if (getParent() instanceof ContextMenuReyclerView) {
            ContextMenuReyclerView pRecyclerView = (ContextMenuReyclerView) getParent();
            return pRecyclerView.isInTouchMode();
        } else return super.isInTouchMode();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSongArtworkView = findViewById(R.id.song_artwork_image_view);
        mSongTitleView = findViewById(R.id.song_title_text_view);
        mSongArtistAlbumView = findViewById(R.id.song_artist_and_album_text_view);
        mSongDurationView = findViewById(R.id.song_duration_text_view);
        mSongBpmView = findViewById(R.id.song_bpm_text_view);
        mSongKeyView = findViewById(R.id.song_key_text_view);
        mItemMenuView = findViewById(R.id.item_menu_image_button);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // l, t, r, b are in the parent's coordinates, but child.layout expects coordinates
        // relative to this view, so only the width and height are kept and every position below
        // starts from 0.
        int pW = r - l;
        int pH = b - t;
        int pVCenter = pH / 2;

        int lL, lT, lR, lB;
        MarginLayoutParams lParams;
        //                   ARTWORK!
        lParams = (MarginLayoutParams) mSongArtworkView.getLayoutParams();
        lL = lParams.leftMargin;
        lT = pVCenter - mSongArtworkView.getMeasuredHeight() / 2;
        lR = lParams.leftMargin + mSongArtworkView.getMeasuredWidth();
        lB = pVCenter + mSongArtworkView.getMeasuredHeight() / 2;
        mSongArtworkView.layout(lL, lT, lR, lB);

        //                                                                      TITRE!
        final int R_TITRE = lL + mSongArtworkView.getMeasuredWidth() + lParams.rightMargin;
        // R_TITRE, computed just above, is the x where the text column begins: the artwork's left
        // margin, width and right margin added together. Title and artist line both start there
        // plus their own left margin.
        lParams = (MarginLayoutParams) mSongTitleView.getLayoutParams();
        lL = R_TITRE + lParams.leftMargin;
        // The title hangs from the top edge by its top margin, while the artist line below is
        // anchored to the bottom edge by its bottom margin.
        lT = lParams.topMargin;
        lR = R_TITRE + mSongTitleView.getMeasuredWidth() + lParams.leftMargin;
        lB = lParams.topMargin + mSongTitleView.getMeasuredHeight();
        mSongTitleView.layout(lL, lT, lR, lB);

        //                                                                     NOM ARTISTE ALBUM!
        lParams = (MarginLayoutParams) mSongArtistAlbumView.getLayoutParams();
        lL = R_TITRE + lParams.leftMargin;
        lT = pH - mSongArtistAlbumView.getMeasuredHeight() - lParams.bottomMargin;
        lR = R_TITRE + mSongArtistAlbumView.getMeasuredWidth() + lParams.leftMargin;
        lB = pH - lParams.bottomMargin;
        mSongArtistAlbumView.layout(lL, lT, lR, lB);

        // Duration starts after the artist/album view and its margins
        final int R_DUREE = R_TITRE + mSongArtistAlbumView.getMeasuredWidth() + lParams.rightMargin
                + lParams.leftMargin;
//                                                                             LONGUEUR!
        lParams = (MarginLayoutParams) mSongDurationView.getLayoutParams();
        // R_DUREE was computed while lParams still held the artist line's params, so it is the
        // artist's right edge plus its right margin. Example: R_TITRE 152, artist width 400,
        // margins 16/16 puts the artist at 168–568 and R_DUREE at 584; a duration left margin of 8
        // starts it at 592.
        lL = R_DUREE + lParams.leftMargin;
        lT = pH - mSongDurationView.getMeasuredHeight() - lParams.bottomMargin;
        lR = R_DUREE + lParams.leftMargin + mSongDurationView.getMeasuredWidth();
        lB = pH - lParams.bottomMargin;
        mSongDurationView.layout(lL, lT, lR, lB);

        //                                                                                                                                   BOUTON MENU!
        lParams = (MarginLayoutParams) mItemMenuView.getLayoutParams();
        // The menu button is right-aligned to the row width minus its right margin and centred
        // vertically like the artwork.
        lL = pW - mItemMenuView.getMeasuredWidth() - lParams.rightMargin;
        lT = pVCenter - mItemMenuView.getMeasuredHeight() / 2;
        lR = pW - lParams.rightMargin;
        lB = pVCenter + mItemMenuView.getMeasuredHeight() / 2;
        mItemMenuView.layout(lL, lT, lR, lB);

        //                                                                                                                                           BPM!
        final int TOTAL_PADDING_FOR_MENU = pW - mItemMenuView.getMeasuredWidth() - lParams.rightMargin;
        // TOTAL_PADDING_FOR_MENU is the menu button's left edge. BPM (top) and key (bottom) are
        // right-aligned against it, each inset by its own right margin.
        lParams = (MarginLayoutParams) mSongBpmView.getLayoutParams();
        lL = TOTAL_PADDING_FOR_MENU - mSongBpmView.getMeasuredWidth() - lParams.rightMargin;
        lT = lParams.topMargin;
        lR = TOTAL_PADDING_FOR_MENU - lParams.rightMargin;
        lB = mSongBpmView.getMeasuredHeight() + lParams.topMargin;
        mSongBpmView.layout(lL, lT, lR, lB);

        //                                                                                                                                           KEY!
        lParams = (MarginLayoutParams) mSongKeyView.getLayoutParams();
        lL = TOTAL_PADDING_FOR_MENU - mSongKeyView.getMeasuredWidth() - lParams.rightMargin;
        lT = pH - mSongKeyView.getMeasuredHeight() - lParams.bottomMargin;
        lR = TOTAL_PADDING_FOR_MENU - lParams.rightMargin;
        lB = pH - lParams.bottomMargin;
        mSongKeyView.layout(lL, lT, lR, lB);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The provisional size from super is replaced at the end: the row reports the spec sizes
        // whatever the spec mode.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int pW = MeasureSpec.getSize(widthMeasureSpec);
        int pH = MeasureSpec.getSize(heightMeasureSpec);

        // BPM! (width of the right column is the wider of BPM and key)
        int pMaxHorizontalComplicationsInRight;

        // BPM and key are measured at their natural width. The right column reserves the wider of
        // the two including horizontal margins, e.g. BPM 60+8+8=76 and key 70+8+8=86 reserve 86.
        MarginLayoutParams lBpmWidthMargins = (MarginLayoutParams) mSongBpmView.getLayoutParams();
        int wms = MeasureSpec.makeMeasureSpec(lBpmWidthMargins.width, MeasureSpec.UNSPECIFIED);
        int hms = MeasureSpec.makeMeasureSpec(lBpmWidthMargins.height, MeasureSpec.EXACTLY);
        mSongBpmView.measure(wms, hms);
        int wideDifference = mSongBpmView.getMeasuredWidth() + lBpmWidthMargins.leftMargin + lBpmWidthMargins
                .rightMargin;
        pMaxHorizontalComplicationsInRight = wideDifference;

        //                                     Key!
        MarginLayoutParams lKeyWidthMargins = (MarginLayoutParams) mSongKeyView.getLayoutParams();
        wms = MeasureSpec.makeMeasureSpec(lKeyWidthMargins.width, MeasureSpec.UNSPECIFIED);
        hms = MeasureSpec.makeMeasureSpec(lKeyWidthMargins.height, MeasureSpec.EXACTLY);
        mSongKeyView.measure(wms, hms);
        wideDifference = mSongKeyView.getMeasuredWidth() + lKeyWidthMargins.leftMargin + lKeyWidthMargins.rightMargin;
        pMaxHorizontalComplicationsInRight = Math.max(pMaxHorizontalComplicationsInRight, wideDifference);

        //                                   item_menu_image_button
        MarginLayoutParams lWeeWidthMargins = (MarginLayoutParams) mItemMenuView.getLayoutParams();
        // The menu button and artwork take their exact sizes straight from their layout params'
        // width and height.
        wms = MeasureSpec.makeMeasureSpec(lWeeWidthMargins.width, MeasureSpec.EXACTLY);
        hms = MeasureSpec.makeMeasureSpec(lWeeWidthMargins.height, MeasureSpec.EXACTLY);
        mItemMenuView.measure(wms, hms);

        //                                            ARTWORK!
        MarginLayoutParams mArtworkWidthMargins = (MarginLayoutParams) mSongArtworkView.getLayoutParams();
        wms = MeasureSpec.makeMeasureSpec(mArtworkWidthMargins.width, MeasureSpec.EXACTLY);
        hms = MeasureSpec.makeMeasureSpec(mArtworkWidthMargins.height, MeasureSpec.EXACTLY);
        mSongArtworkView.measure(wms, hms);
        // This is the width left for the text column: row width minus menu and artwork (each with
        // horizontal margins) minus the reserved right column. Example: 1000 − (48+8+8) −
        // (120+16+16) − 86 = 698.
        int proportionalHorizontalAvailableSpace = pW
                - (mItemMenuView.getMeasuredWidth() + lWeeWidthMargins.leftMargin + lWeeWidthMargins.rightMargin)
                - (mSongArtworkView.getMeasuredWidth() + mArtworkWidthMargins.leftMargin + mArtworkWidthMargins.rightMargin)
                - pMaxHorizontalComplicationsInRight;
        //                                   TITLE! WIDTH minus margins

        MarginLayoutParams mTitleWidthMargins = (MarginLayoutParams) mSongTitleView.getLayoutParams();
        // The title is held to exactly that width less its own margins, rather than its natural
        // width: 698 − 16 − 16 = 666.
        wms = MeasureSpec.makeMeasureSpec(proportionalHorizontalAvailableSpace - mTitleWidthMargins.leftMargin -
                mTitleWidthMargins.rightMargin, MeasureSpec.EXACTLY);
        hms = MeasureSpec.makeMeasureSpec(mTitleWidthMargins.height, MeasureSpec.EXACTLY);
        mSongTitleView.measure(wms, hms);


        //                                     Artist! et duree

        MarginLayoutParams mDurationWidthMargins = (MarginLayoutParams) mSongDurationView.getLayoutParams();
        // The duration is measured at its natural width, and that width plus its margins is taken
        // off the text column so the artist line leaves room for it: 698 − (60+8+8) = 622.
        wms = MeasureSpec.makeMeasureSpec(mDurationWidthMargins.width, MeasureSpec.UNSPECIFIED);
        hms = MeasureSpec.makeMeasureSpec(mDurationWidthMargins.height, MeasureSpec.EXACTLY);
        mSongDurationView.measure(wms, hms);
        final int DUREE_ET_MARGES = mSongDurationView.getMeasuredWidth() + mDurationWidthMargins.leftMargin +
                mDurationWidthMargins.rightMargin;

        proportionalHorizontalAvailableSpace -= DUREE_ET_MARGES;
        MarginLayoutParams mArtistAlbumWidthMargins = (MarginLayoutParams) mSongArtistAlbumView.getLayoutParams();
        wms = MeasureSpec.makeMeasureSpec(mArtistAlbumWidthMargins.width, MeasureSpec.UNSPECIFIED);
        hms = MeasureSpec.makeMeasureSpec(mArtistAlbumWidthMargins.height, MeasureSpec.EXACTLY);
        // The artist line is measured twice: first unconstrained to learn its natural width, then
        // exactly at the smaller of that and the room left minus its margins. It therefore shrinks
        // to fit but never stretches, keeping the duration right after its text. Example: natural
        // 400 gives min(400, 622−32=590)=400; natural 700 gives 590.
        mSongArtistAlbumView.measure(wms, hms);

        wms = MeasureSpec.makeMeasureSpec(Math.min(mSongArtistAlbumView.getMeasuredWidth(),
                proportionalHorizontalAvailableSpace - mArtistAlbumWidthMargins.leftMargin -
                        mArtistAlbumWidthMargins.rightMargin), MeasureSpec.EXACTLY);
        mSongArtistAlbumView.measure(wms, hms);

        setMeasuredDimension(pW, pH);
    }
}

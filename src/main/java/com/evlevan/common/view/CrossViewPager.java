/*
 * Adds one-page steps to ViewPager for key and controller navigation. A step returns false without
 * moving at the first or last page, or when there is no adapter; otherwise it scrolls smoothly to
 * the neighbouring page.
 */
package com.evlevan.common.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/** The library's pager; pageLeft/pageRight step one page (keys and controllers). */
public class CrossViewPager extends ViewPager {

    public CrossViewPager(Context context) {
        super(context);
    }

    public CrossViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean pageLeft() {
        if (getCurrentItem() <= 0) {
            return false;
        }
        setCurrentItem(getCurrentItem() - 1, true);
        return true;
    }

    public boolean pageRight() {
        PagerAdapter adapter = getAdapter();
        // With 3 pages the last index is 2, so from page 2 the pager cannot step right.
        if (adapter == null || getCurrentItem() >= adapter.getCount() - 1) {
            return false;
        }
        setCurrentItem(getCurrentItem() + 1, true);
        return true;
    }
}

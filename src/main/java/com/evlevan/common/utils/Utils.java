/*
 * Static helpers shared by the library's screens: Android version checks, the landscape lock of
 * phone-sized screens, and the mirroring that turns deck A's layout into deck B's.
 */
package com.evlevan.common.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evlevan.mvlib.R;

public class Utils {

    /**
     * Each version check compares SDK_INT with the release's code, so it holds on that release and
     * on every later one.
     */
    public static boolean hasJellyBeanMr1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean hasOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean hasOreoMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1;
    }

    public static boolean hasAndroid12() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /** Phone-sized layouts run in landscape only; tablet layouts follow the device. */
    public static void forceLandscapeIfNeeded(Activity activity) {
        // Where the resource boolean is false, SENSOR_LANDSCAPE still lets the screen turn between
        // the two landscape directions; tablet layouts keep whatever orientation was requested.
        if (!activity.getResources().getBoolean(R.bool.isLayoutTablet))
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    /** Mirrors a view's place in its parent from left to right: rules, gravity, margins, padding. */
    public static void invertLeftToRightLayout(View view) {
        if (view == null)
            return;
        // The params object is changed in place and set again at the end. Every swap below is its
        // own inverse, so mirroring a view twice restores its layout.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) params;
            int[] rules = rp.getRules();
            // Each left/right or start/end pair trades values, anchor ids included:
            // ALIGN_PARENT_LEFT set with RIGHT unset becomes RIGHT set with LEFT unset.
            swapRules(rp, rules, RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_RIGHT);
            swapRules(rp, rules, RelativeLayout.LEFT_OF, RelativeLayout.RIGHT_OF);
            swapRules(rp, rules, RelativeLayout.ALIGN_LEFT, RelativeLayout.ALIGN_RIGHT);
            swapRules(rp, rules, RelativeLayout.ALIGN_PARENT_START, RelativeLayout.ALIGN_PARENT_END);
            swapRules(rp, rules, RelativeLayout.START_OF, RelativeLayout.END_OF);
            swapRules(rp, rules, RelativeLayout.ALIGN_START, RelativeLayout.ALIGN_END);
        } else if (params instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams fp = (FrameLayout.LayoutParams) params;
            fp.gravity = mirrorGravity(fp.gravity);
        } else if (params instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) params;
            lp.gravity = mirrorGravity(lp.gravity);
        }
        // This is checked apart from the branches above because Relative, Frame and Linear
        // LayoutParams all extend MarginLayoutParams, so margins are swapped for each of them.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) params;
            int left = mp.leftMargin;
            mp.leftMargin = mp.rightMargin;
            mp.rightMargin = left;
        }
        view.setPadding(view.getPaddingRight(), view.getPaddingTop(), view.getPaddingLeft(),
                view.getPaddingBottom());
        // Setting the changed params again makes the parent lay the view out with the new values.
        view.setLayoutParams(params);
    }

    private static void swapRules(RelativeLayout.LayoutParams params, int[] rules, int first, int second) {
        // The first value is saved before addRule overwrites it. An unset rule holds 0, and
        // addRule with 0 clears the rule, so an unset side stays unset after the swap.
        int firstSubject = rules[first];
        params.addRule(first, rules[second]);
        params.addRule(second, firstSubject);
    }

    private static int mirrorGravity(int gravity) {
        // Only exact LEFT or RIGHT horizontal bits flip, and the vertical bits are kept: LEFT|TOP
        // becomes RIGHT|TOP. Center and fill pass unchanged, and so does the unset value -1, which
        // masks to 7 like fill.
        int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (horizontal == Gravity.LEFT)
            return (gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.RIGHT;
        if (horizontal == Gravity.RIGHT)
            return (gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.LEFT;
        return gravity;
    }
}

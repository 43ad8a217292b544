/*
 * Holds the per-player color scheme as static state: a table of selectable themes, the theme style
 * chosen for each of the two players, the colors read from those styles, and a bold-italic Roboto
 * typeface. initPlayerThemes must run first, since until then the cached colors are 0. After it,
 * the getters return player 0 or 1 colors and derive lighter or darker shades on demand. A
 * separate helper locks an activity to landscape when auto-rotation is off.
 */
package com.evlevan.crossdj.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.evlevan.crossdj.R;

public final class ThemeUtils {

    /**
     * Keys 0 to 6 are the values stored as strings under the two preference keys; each maps a
     * theme style to its display-name string.
     */
    public static final SparseArray<ThemeDesc> sColorThemes = new SparseArray<>();
    public static final String PLAYER_A_STYLE_KEY = "player_a_color";
    public static final String PLAYER_B_STYLE_KEY = "player_b_color";
    private static int sPlayerAColor, sPlayerBColor;
    private static int sPlayerABrightGradient, sPlayerBBrightGradient;
    private static int sPlayerADarkGradient, sPlayerBDarkGradient;
    public static int sPlayerAThemeStyle = R.style.CrossDJTheme_Orange;
    public static int sPlayerBThemeStyle = R.style.CrossDJTheme_Red;
    public static Typeface sRobotoBoldItalicTf;

    static {
        sColorThemes.append(0, new ThemeDesc(R.style.CrossDJTheme_Orange, R.string.orange));
        sColorThemes.append(1, new ThemeDesc(R.style.CrossDJTheme_Blue, R.string.blue));
        sColorThemes.append(2, new ThemeDesc(R.style.CrossDJTheme_Yellow, R.string.yellow));
        sColorThemes.append(3, new ThemeDesc(R.style.CrossDJTheme_Red, R.string.red));
        sColorThemes.append(4, new ThemeDesc(R.style.CrossDJTheme_Purple, R.string.purple));
        sColorThemes.append(5, new ThemeDesc(R.style.CrossDJTheme_Green, R.string.green));
        sColorThemes.append(6, new ThemeDesc(R.style.CrossDJTheme_Pink, R.string.pink));
    }

    /**
     * @param i:       index of player
     * @param damping: 0 leaves the color unchanged
     */
    public static int getBrighterPlayerColor(int i, float damping) {
        int color = -1;
        int alpha;
        int red;
        int green;
        int blue;

        switch (i) {
            case 0:
                color = sPlayerAColor;
                break;
            case 1:
                color = sPlayerBColor;
                break;
        }

        // Turns damping into a blend factor in (0, 1] for non-negative damping: 0 gives 1, 1 gives
        // 0.5, 3 gives 0.25. Each channel's distance from 255 is scaled by this factor, so with
        // damping 1 a red of 100 becomes 255 - (int) 77.5 = 178, and alpha is kept. An index other
        // than 0 or 1 starts from -1, which is opaque white.
        damping = 1 / (damping + 1.f);

        alpha = Color.alpha(color);
        red = 255 - (int) ((255 - Color.red(color)) * damping);
        green = 255 - (int) ((255 - Color.green(color)) * damping);
        blue = 255 - (int) ((255 - Color.blue(color)) * damping);

        return Color.argb(alpha, red, green, blue);
    }

    /**
     * @param i:       index of player
     * @param damping: 0 leaves the color unchanged
     */
    public static int getDarkerPlayerColor(int i, float damping) {
        int color = -1;
        int alpha;
        int red;
        int green;
        int blue;

        switch (i) {
            case 0:
                color = sPlayerAColor;
                break;
            case 1:
                color = sPlayerBColor;
                break;
        }

        // Same factor, but each channel is scaled toward 0: with damping 1 a red of 100 becomes
        // 50, and 255 becomes 127 because the cast truncates.
        damping = 1 / (damping + 1.f);

        alpha = Color.alpha(color);
        red = (int) (Color.red(color) * damping);
        green = (int) (Color.green(color) * damping);
        blue = (int) (Color.blue(color) * damping);

        return Color.argb(alpha, red, green, blue);
    }

    public static int getPadBrightGradientColor(int trackId) {
        switch (trackId) {
            case 0:
                return sPlayerABrightGradient;
            case 1:
                return sPlayerBBrightGradient;
            // Indices 0 and 1 give the cached gradient, and 10 gives a fixed opaque constant
            // shared with getPadDarkGradientColor. Any other id gives 0, which is fully
            // transparent.
            case 10:
                return 0xff6a6d73;
        }
        return 0;
    }

    public static int getPadDarkGradientColor(int trackId) {
        switch (trackId) {
            case 0:
                return sPlayerADarkGradient;
            case 1:
                return sPlayerBDarkGradient;
            case 10:
                return 0xff6a6d73;
        }
        return 0;
    }

    public static int getPlayerColor(int trackId) {
        switch (trackId) {
            case 0:
                return sPlayerAColor;
            case 1:
                return sPlayerBColor;
            default:
                // Any id other than 0 or 1 gets opaque white.
                return 0xffffffff;
        }
    }

    public static void initPlayerThemes(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Preferences store the choices as strings, and each must parse to a key present in
        // sColorThemes. With nothing stored, player A gets key 0 and player B key 1.
        int playerAChoice = Integer.parseInt(
                sharedPref.getString(ThemeUtils.PLAYER_A_STYLE_KEY, "0"));
        int playerBChoice = Integer.parseInt(
                sharedPref.getString(ThemeUtils.PLAYER_B_STYLE_KEY, "1"));
        sPlayerAThemeStyle = ThemeUtils.sColorThemes.get(playerAChoice).themeStyleId;
        sPlayerBThemeStyle = ThemeUtils.sColorThemes.get(playerBChoice).themeStyleId;
        TypedArray typedArray = context.obtainStyledAttributes(ThemeUtils.sColorThemes.get(playerAChoice).themeStyleId, R.styleable.PlayerTheme);
        // The PlayerTheme styleable is read as main color, bright gradient
        // and dark gradient, with opaque white for any attribute the style leaves unset. Each
        // TypedArray is recycled once read.
        sPlayerAColor = typedArray.getColor(R.styleable.PlayerTheme_playerColor, 0xffffffff);
        sPlayerABrightGradient = typedArray.getColor(R.styleable.PlayerTheme_playerBrightGradientColor, 0xffffffff);
        sPlayerADarkGradient = typedArray.getColor(R.styleable.PlayerTheme_playerDarkGradientColor, 0xffffffff);
        typedArray.recycle();
        typedArray = context.obtainStyledAttributes(ThemeUtils.sColorThemes.get(playerBChoice).themeStyleId, R.styleable.PlayerTheme);
        sPlayerBColor = typedArray.getColor(R.styleable.PlayerTheme_playerColor, 0xffffffff);
        sPlayerBBrightGradient = typedArray.getColor(R.styleable.PlayerTheme_playerBrightGradientColor, 0xffffffff);
        sPlayerBDarkGradient = typedArray.getColor(R.styleable.PlayerTheme_playerDarkGradientColor, 0xffffffff);
        typedArray.recycle();
        // Writes the resolved choices back, so the defaults become stored values; commit blocks
        // until they are written.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(PLAYER_A_STYLE_KEY, String.valueOf(playerAChoice));
        editor.putString(PLAYER_B_STYLE_KEY, String.valueOf(playerBChoice));
        editor.commit();

        // time to load the typeface!
        try {
            // On failure the typeface stays null, so readers of sRobotoBoldItalicTf must handle
            // null.
            sRobotoBoldItalicTf = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-BoldItalic.ttf");
        } catch (RuntimeException e) {
            e.printStackTrace();
            sRobotoBoldItalicTf = null;
        }
    }

    /**
     * Locks the activity to sensor landscape when auto-rotation is off and it is not already in landscape.
     *
     * @param activity the {@link Activity} we are/might be setting the orientation for.
     *
     * @return {@code true} if the method actually set requestedOrientation to SCREEN_ORIENTATION_SENSOR_LANDSCAPE.
     * {@code false} otherwise.
     */
    public static boolean shouldRequestReorientation(@NonNull Activity activity) {
        boolean rotation;
        try {
            // A missing setting counts as auto-rotation off.
            rotation = Settings.System.getInt(activity.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION) == 1;
        } catch (Settings.SettingNotFoundException e) {
            rotation = false;
        }
        // without auto-rotation, lock in landscape unless the activity is already requesting or showing landscape
        if (!rotation && activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                && activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            return true;
        }
        return false;
    }

    /**
     * Pairs a theme style resource with the string resource that names it for the user.
     */
    public static final class ThemeDesc {
        public final int themeStyleId;
        public final int themeDescId;

        public ThemeDesc(int themeStyleId, int themeDescId) {
            this.themeStyleId = themeStyleId;
            this.themeDescId = themeDescId;
        }
    }
}

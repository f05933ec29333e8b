package com.pridevex.mydays;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

/**
 * Keeps the chosen colour theme (index 0 is the default theme, 1 to 4 the others) and resolves the
 * colours of the current theme. A user colour stored through DBHelper under a key such as "td",
 * "days" or "daystext" wins over the theme; an empty stored value means "use the theme".
 */
public class ThemeServices {

    private static final String THEME_PREFS_NAME = "ThemePrefs";
    private static final String PREF_NAME_THEME_INDEX = "theme_index";

    /**
     * The theme index kept in prefs, 0 when none was ever chosen.
     */
    public static int getThemeIndex(Context pContext) {
        SharedPreferences settings = pContext.getSharedPreferences(THEME_PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getInt(PREF_NAME_THEME_INDEX, 0);
    }

    /**
     * Stores the theme index. commit() writes synchronously, because receivers call this too.
     */
    public static void setThemeIndex(Context pContext, int themeIndex) {
        SharedPreferences settings = pContext.getSharedPreferences(THEME_PREFS_NAME, Context.MODE_PRIVATE);
        settings.edit().putInt(PREF_NAME_THEME_INDEX, themeIndex).commit();
    }

    /**
     * Resolves a colour attribute of the context's theme, either a plain colour value or a
     * reference to a colour resource. Returns 0 (transparent) when the theme does not set it.
     */
    public static int getThemeColor(Context pContext, int attrRes) {
        TypedValue typedValue = new TypedValue();
        if (!pContext.getTheme().resolveAttribute(attrRes, typedValue, true)) {
            return 0;
        }
        if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return typedValue.data;
        }
        if (typedValue.resourceId != 0) {
            return ContextCompat.getColor(pContext, typedValue.resourceId);
        }
        return typedValue.data;
    }

    /**
     * Resolves a float attribute of the context's theme, 0 when the theme does not set it.
     */
    public static float getThemeFloatAttribute(Context pContext, int attrRes) {
        TypedValue typedValue = new TypedValue();
        if (!pContext.getTheme().resolveAttribute(attrRes, typedValue, true)) {
            return 0f;
        }
        return typedValue.getFloat();
    }

    /**
     * The user's colour for key as an opaque colour int, or the theme's colour for attrRes when the
     * user has none. User colours are hex RRGGBB strings without alpha.
     */
    public static int getColorByUserOrThemeValue(DBHelper dbHelper, Context pContext, String key, int attrRes) {
        String userColor = dbHelper.GetColorCode(key, "");
        if (userColor == null || userColor.length() == 0) {
            return getThemeColor(pContext, attrRes);
        }
        return ((int) Long.parseLong(userColor, 16)) | 0xff000000;
    }

    /**
     * The same colour as getColorByUserOrThemeValue, as a hex RRGGBB string (the form DBHelper
     * stores).
     */
    public static String getColorByUserOrTheme(DBHelper dbHelper, Context pContext, String key, int attrRes) {
        String userColor = dbHelper.GetColorCode(key, "");
        if (userColor == null || userColor.length() == 0) {
            return String.format("%06X", getThemeColor(pContext, attrRes) & 0xFFFFFF);
        }
        return userColor;
    }
}

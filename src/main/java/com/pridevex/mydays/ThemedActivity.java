package com.pridevex.mydays;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens: applies the colour theme that ThemeServices keeps before the
 * subclass builds its views. A screen that returns true from
 * shouldRestartActivityWhenThemeChanged is recreated when it comes back after the theme was
 * changed elsewhere; the others show the new theme the next time they are created.
 */
public class ThemedActivity extends AppCompatActivity {

    /**
     * The theme index this activity was created with.
     */
    private int mThemeIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mThemeIndex = ThemeServices.getThemeIndex(this);
        setTheme(getThemeResId(mThemeIndex));
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mThemeIndex != ThemeServices.getThemeIndex(this) && shouldRestartActivityWhenThemeChanged()) {
            mThemeIndex = ThemeServices.getThemeIndex(this);
            recreate();
        }
    }

    /**
     * Whether this screen is recreated when the theme index changed while it was in the background.
     */
    protected boolean shouldRestartActivityWhenThemeChanged() {
        return false;
    }

    /**
     * Indices 1 to 4 have their own theme; any other value, including 0, gets the default.
     */
    private static int getThemeResId(int themeIndex) {
        switch (themeIndex) {
            case 1:
                return R.style.AppTheme_Theme1;
            case 2:
                return R.style.AppTheme_Theme2;
            case 3:
                return R.style.AppTheme_Theme3;
            case 4:
                return R.style.AppTheme_Theme4;
            default:
                return R.style.AppTheme;
        }
    }
}

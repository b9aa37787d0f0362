/*
 * Tints a toolbar's navigation icon with a color chosen from the app-wide default night mode.
 * Night mode forced off gives the light color, forced on gives the night color, and every other
 * mode falls back to a general toolbar tint color.
 */
package com.zalvono.sylibx.sycertificatemanager.util;

import android.graphics.drawable.Drawable;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.zalvono.sylibx.sycertificatemanager.core.R;

public class ThemeUtil {

    public static void setToolbarTint(Toolbar toolbar) {
        Drawable navIcon = toolbar.getNavigationIcon();
        // A toolbar without a navigation icon is left untouched.
        if (navIcon == null) {
            return;
        }

        int resId;
        switch (AppCompatDelegate.getDefaultNightMode()) {
            case AppCompatDelegate.MODE_NIGHT_NO: {
                resId = R.color.certificateToolbarTintLight;
                break;
            }
            case AppCompatDelegate.MODE_NIGHT_YES: {
                resId = R.color.certificateToolbarTintNight;
                break;
            }
            // Modes that follow the system, battery saver or time of day all use the general color
            // resource instead of a fixed light or night one.
            case AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY:
            case AppCompatDelegate.MODE_NIGHT_AUTO_TIME:
            case AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM:
            default: {
                resId = R.color.certificateToolbarTint;
                break;
            }
        }

        // The color is resolved through the toolbar's own context, so its resources and theme
        // decide the final value.
        navIcon.setTint(ContextCompat.getColor(toolbar.getContext(), resId));
    }
}

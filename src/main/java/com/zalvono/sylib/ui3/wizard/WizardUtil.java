/*
 * Adapts wizard screens to devices without a touchscreen. It treats a missing touchscreen feature
 * as a TV-style device, makes chosen views focusable there, and can turn left and right key
 * presses on a view into page changes of a ViewPager.
 */
package com.zalvono.sylib.ui3.wizard;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.zalvono.sylib.ui3.R;

public class WizardUtil {

    public static boolean isNeedSetupTVBoxFocusable(Context context) {
        PackageManager pm = context.getPackageManager();
        // The missing touchscreen system feature is the only signal used to decide that focus
        // handling is needed.
        if (!pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
            return true;
        }
        return false;
    }

    public static void setupTVBoxFocusable(View view, Context context, boolean needChangeBkg) {
        // A null view, such as a link absent from the layout, is ignored.
        if (view == null) {
            return;
        }

        if (isNeedSetupTVBoxFocusable(context)) {
            view.setFocusable(true);
            if (needChangeBkg) {
                view.setBackgroundResource(R.drawable.wizard_action_selector_background);
            }
        }
    }

    public static void setViewNavigableForTVBox(View view, final ViewPager pager) {

        view.setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent e) {
                boolean processed = false;
                // Only key-down events move the pager, so one press changes the page once rather
                // than again on key-up.
                if (e.getAction() != KeyEvent.ACTION_DOWN) {
                    return processed;
                }
                int curPos = pager.getCurrentItem();
                switch (keyCode) {
                    // for TV box , go left and right
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_SOFT_LEFT:
                        processed = true;
                        // Left stops at the first page: from position 0 it stays at 0 but still
                        // consumes the key.
                        if (curPos != 0) {
                            curPos--;
                        }
                        pager.setCurrentItem(curPos, true);
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                    case KeyEvent.KEYCODE_SOFT_RIGHT:
                        processed = true;
                        // Right stops at the last page: with 3 pages and the current position 2 it
                        // stays at 2. The pager must already have an adapter here.
                        if (curPos == pager.getAdapter().getCount() - 1) {
                            pager.setCurrentItem(curPos, true);
                        } else {
                            curPos++;
                            pager.setCurrentItem(curPos, true);
                        }
                        break;
                }
                // Returns true only for the four left/right keys handled above, so all other keys
                // pass on to normal handling.
                return processed;
            }
        });
    }
}

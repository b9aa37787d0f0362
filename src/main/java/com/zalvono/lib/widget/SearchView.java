/*
 * Swaps two icons in the platform SearchView for the library's search icon by walking its internal
 * child layout by index.
 */
package com.zalvono.lib.widget;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalvono.lib.R;

public class SearchView extends android.widget.SearchView {

    public SearchView(Context context) {
        super(context);

        changeSearchView();
    }

    private void changeSearchView() {

        try {
            int searchResourceId = R.drawable.search_view_icon;

            // Takes the first child's second child, and the first child of the first layout inside
            // the first child's third child.
            LinearLayout linearLayout1 = (LinearLayout) getChildAt(0);

            ImageView imageView = (ImageView) linearLayout1.getChildAt(1);
            imageView.setImageResource(searchResourceId);

            LinearLayout linearLayout2 = (LinearLayout) linearLayout1.getChildAt(2);
            LinearLayout linearLayout3 = (LinearLayout) linearLayout2.getChildAt(0);
            imageView = (ImageView) linearLayout3.getChildAt(0);
            imageView.setImageResource(searchResourceId);

        } catch (Throwable e) {
            Log.e("CustonSearchView", "Unable to set the custom look of SearchView");
        }
    }
}

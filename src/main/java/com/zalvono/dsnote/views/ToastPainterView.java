/*
 * Small overlay that shows a square brush preview and a percentage label; setPainterSize converts
 * the dp size to pixels and formats a progress fraction for the label.
 */
package com.zalvono.dsnote.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvono.dsnote.R;

import java.text.NumberFormat;

/**
 * To show the painter and its size to the user.
 *
 */
public class ToastPainterView extends RelativeLayout {

    private final ImageView mPainterView;
    private final TextView mInfoView;

    public ToastPainterView(Context context) {
        this(context, null);
    }

    public ToastPainterView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.widget_painter_toast, this, true);

        mPainterView = v.findViewById(R.id.painter);
        mInfoView = v.findViewById(R.id.info);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Width and height get the same pixel size. Progress is a fraction where 1.0 means 100, shown
     * as a whole percentage in the default locale's format: 0.456 becomes 45.6, printed as "46%".
     */
    public void setPainterSize(int dp, float progress) {
        LayoutParams params = (LayoutParams) mPainterView.getLayoutParams();
        params.width = params.height = dp2px((float) dp);

        NumberFormat format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(0);
        mInfoView.setText(format.format(progress * 100.0f) + "%");
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel: 7 dp at density 1.5 is 10.5,
     * plus 0.5 is 11.
     */
    private int dp2px(float dp) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
}

/*
 * A LinearLayout whose height is forced to exactly the size given in its width spec.
 */
package com.jaltalin.remote;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

//sets height equal to width
public class SmartLinearLayout extends LinearLayout {
    public SmartLinearLayout(Context context) {
        super(context);
    }

    public SmartLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: a width spec of AT_MOST 400 px yields a height spec of EXACTLY 400 px, whatever
        // height the parent asked for.
        int height = View.MeasureSpec.getSize(widthMeasureSpec);
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }
}

/*
 * A LinearLayout measured with its width spec passed as the height spec, so an exact width makes
 * it square.
 */
package com.jaltalin.remote;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

//sets square a square based on the width
public class SquareLinearLayout extends LinearLayout {

    public SquareLinearLayout(Context context) {
        super(context);
    }

    public SquareLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Unlike SmartLinearLayout, the width's mode is kept, so under AT_MOST both sides may
        // shrink to the content.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}

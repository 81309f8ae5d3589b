/*
 * A radio button measured with its width spec reused as the height spec, so its height follows the
 * same size and mode as its width.
 */
package com.jaltalin.remote;

import android.content.Context;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

//sets square the width of the radio button
public class SquareButton extends AppCompatRadioButton {

    public SquareButton(Context context) {
        super(context);
    }

    public SquareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareButton(Context context,AttributeSet attrs,int defStyle){
        super(context,attrs,defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: an exact width of 120 px also makes the height exactly 120 px.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

}

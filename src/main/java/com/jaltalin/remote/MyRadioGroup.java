/*
 * MyRadioGroup is a RadioGroup whose radio buttons may sit inside LinearLayout rows, one level
 * deep, as well as directly in the group. As children are added, each button found gets a click
 * handler. That handler checks the button, unchecks every other button in the group or its rows,
 * and then reports the button's id to this class's own listener. clearCheck likewise reaches into
 * the rows. The group is measured with its width spec used for both dimensions.
 */
package com.jaltalin.remote;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class MyRadioGroup extends RadioGroup {
    private static final String TAG = MyRadioGroup.class.getSimpleName();

    /**
     * setOnCheckedChangeListener stores the listener only here and never passes it to the base
     * RadioGroup. Callbacks therefore come only from the click handlers installed in addView.
     */
    private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener;

    public MyRadioGroup(Context context) {
        super(context);
    }

    public MyRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener listener) {
        this.mOnCheckedChangeListener = listener;
    }

    /**
     * Buttons are wired as rows are added, usually at inflation; a direct button is wired as a row
     * of its own. Buttons added to a row later, or nested deeper, get no handler.
     */
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof LinearLayout || child instanceof RadioButton) {
            // A row with three children is scanned three times. A bare RadioButton gives a count
            // of 1, and the loop then uses the child itself.
            int count = child instanceof LinearLayout ? ((LinearLayout) child).getChildCount() : 1;
            for (int i = 0; i < count; i++) {
                View view = child instanceof LinearLayout ? ((LinearLayout) child).getChildAt(i) : child;
                if (view instanceof RadioButton) {
                    final RadioButton button = (RadioButton) view;

                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The clicked button is checked and the others are cleared before the
                            // listener runs, so the listener sees the final selection.
                            button.setChecked(true);
                            checkRadioButton(button);
                            if (mOnCheckedChangeListener != null) {
                                mOnCheckedChangeListener.onCheckedChanged(MyRadioGroup.this, button.getId());
                            }
                        }
                    });
                }
            }
        }
        super.addView(child, index, params);
    }

    public void clearCheck() {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            if (view instanceof RadioButton) {
                // The base clearCheck covers the direct buttons; it may run once per direct button
                // with the same result each time.
                super.clearCheck();
            } else if (view instanceof LinearLayout) {
                LinearLayout layout = (LinearLayout) view;
                int cnt = layout.getChildCount();
                for (int j = 0; j < cnt; j++) {
                    View v = layout.getChildAt(j);
                    if (v instanceof RadioButton) {
                        RadioButton button = (RadioButton) v;
                        // Buttons inside rows are outside the base group's reach, so they are
                        // unchecked one at a time.
                        button.setChecked(false);
                    }
                }
            }
        }
    }

    /**
     * Buttons are compared by identity, so only the clicked button stays checked. Buttons nested
     * more than one row deep are not visited.
     */
    private void checkRadioButton(RadioButton buttonView) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            if (view instanceof RadioButton) {
                if (view != buttonView) {
                    RadioButton button = (RadioButton) view;
                    button.setChecked(false);
                }
            } else if (view instanceof LinearLayout) {
                LinearLayout layout = (LinearLayout) view;
                int cnt = layout.getChildCount();
                for (int j = 0; j < cnt; j++) {
                    View v = layout.getChildAt(j);
                    if (v instanceof RadioButton) {
                        RadioButton button = (RadioButton) v;
                        if (button != buttonView) {
                            button.setChecked(false);
                        }
                    }
                }
            }
        }
    }

    // Force this view to be square.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An exact 300px width spec therefore also gives a height of 300px.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}

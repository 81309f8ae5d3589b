/*
 * Radio group whose exclusive checking also reaches RadioButtons one level down inside
 * LinearLayout children. addView attaches a click handler to each such button. A click checks that
 * button, unchecks every other direct or nested button through checkRadioButton, then reports the
 * button's id to the listener stored by setOnCheckedChangeListener. clearCheck walks the same two
 * levels to uncheck.
 */
package com.jaltalin.remote;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

//radio group that also handles radio buttons nested inside LinearLayout children
public class SmartRadioGroup extends RadioGroup {
    private static final String TAG = MyRadioGroup.class.getSimpleName();
    /**
     * super is never given the listener, so checks made by the base RadioGroup are not reported.
     * Only clicks wired in addView report.
     */
    private OnCheckedChangeListener mOnCheckedChangeListener;

    public SmartRadioGroup(Context context) {
        super(context);
    }

    public SmartRadioGroup(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.mOnCheckedChangeListener = listener;
    }

    /**
     * Wires direct RadioButtons, and RadioButtons that are direct children of a LinearLayout at
     * the moment it is added. Buttons added to that layout later, or nested deeper, are not wired.
     * Any click listener a button already had is replaced.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {

        if (child instanceof LinearLayout || child instanceof RadioButton) {
            // A RadioButton child counts as a one-item list so the same loop wires both cases; for
            // a layout the count is its child count at this moment.
            int count = child instanceof LinearLayout ? ((LinearLayout) child).getChildCount() : 1;
            for (int i = 0; i < count; i++) {
                final View c = child instanceof LinearLayout ? ((LinearLayout) child).getChildAt(i) : child;
                if (c instanceof RadioButton) {
                    final RadioButton button = (RadioButton) c;
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The clicked button is checked first and the others cleared next, so
                            // the listener, called last, sees the final state; clicking an already
                            // checked button still reports it.
                            button.setChecked(true);
                            checkRadioButton(button);
                            if (mOnCheckedChangeListener != null) {
                                mOnCheckedChangeListener.onCheckedChanged(SmartRadioGroup.this, button.getId());
                            }
                        }
                    });
                }
            }

        }
        // Every child is added after wiring, and children of any other type pass through unwired.
        super.addView(child, index, params);

    }

    @Override
    public void clearCheck() {
        int childCount = getChildCount();
        for (int i = 0, len = childCount; i < len; i++) {
            View child = getChildAt(i);
            if (child instanceof RadioButton) {
                // Direct buttons are left to the base clearCheck, which is called once for each
                // direct RadioButton found.
                super.clearCheck();
            } else if (child instanceof LinearLayout) {
                LinearLayout tempLayout = (LinearLayout) child;
                int count = tempLayout.getChildCount();
                for (int j = 0; j < count; j++) {
                    final View c = tempLayout.getChildAt(j);
                    if (c instanceof RadioButton) {
                        ((RadioButton) c).setChecked(false);
                    }
                }
            }
        }
    }

    /**
     * Unchecks every RadioButton at the top level and one level inside LinearLayout children
     * except the given one, compared by identity; it never checks anything, so the caller sets the
     * checked state.
     */
    private void checkRadioButton(RadioButton radioButton) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View v1 = getChildAt(i);
            if (v1 instanceof RadioButton) {
                if (v1 == radioButton) {
                    continue;
                } else {
                    ((RadioButton) v1).setChecked(false);
                }
            } else if (v1 instanceof LinearLayout) {
                LinearLayout tempLayout = (LinearLayout) v1;
                int count = tempLayout.getChildCount();
                for (int j = 0; j < count; j++) {
                    final View c = tempLayout.getChildAt(j);
                    if (c instanceof RadioButton) {
                        RadioButton tempRadioButton = (RadioButton) c;
                        if (tempRadioButton == radioButton) {
                            continue;
                        } else {
                            tempRadioButton.setChecked(false);
                        }
                    }

                }
            }


        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

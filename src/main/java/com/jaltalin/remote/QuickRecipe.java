/*
 * QuickRecipe groups a preset's square button and radio button with its instruction string, level
 * and time, so they can be passed around and handled together.
 */
package com.jaltalin.remote;

import android.widget.RadioButton;

public class QuickRecipe {
    public SquareButton square;
    public RadioButton rec;
    public String instruct;
    public int level;
    public int time;

    public QuickRecipe(SquareButton square, RadioButton rec, String instruct, int level, int time) {
        this.square = square;
        this.rec = rec;
        this.instruct = instruct;
        this.level = level;
        this.time = time;
    }
}

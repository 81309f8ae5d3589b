/*
 * Plain holder pairing one instruction's name, description lines, instruction text and data bytes
 * with the two buttons that show it; the constructor fills every public field.
 */
package com.jaltalin.remote;

import android.widget.RadioButton;

//contains properties of each instruction
public class SmartRecipe {
    public String name;
    public RadioButton rec;
    public String instruct;
    public byte[] data;
    public String[] description;
    public SquareButton square;

    public SmartRecipe(SquareButton button, RadioButton rec, String instruct, byte[] data, String name, String[] description) {
        this.name = name;
        this.square = button;
        this.rec = rec;
        this.instruct = instruct;
        this.data = data;
        this.description = description;
    }
}

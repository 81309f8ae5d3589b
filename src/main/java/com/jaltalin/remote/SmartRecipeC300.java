/*
 * Holder like SmartRecipe that adds a numeric id and two Pot entries, each a name with an image;
 * setManualTime writes a time into the data bytes.
 */
package com.jaltalin.remote;

import android.graphics.drawable.Drawable;
import android.widget.RadioButton;

public class SmartRecipeC300 {
    public byte[] data;
    public String[] description;
    public Pot pot1;
    public Pot pot2;
    public String name;
    public int id;
    public RadioButton rec;
    public String instruct;
    public SquareButton square;

    static class Pot {
        public String name;
        public Drawable image;

        public Pot(String name, Drawable image) {
            this.name = name;
            this.image = image;
        }
    }

    public SmartRecipeC300(int id, SquareButton button, RadioButton rec, String instruct, byte[] data, String name, String[] description, Pot pot1, Pot pot2) {
        this.id = id;
        this.name = name;
        this.square = button;
        this.rec = rec;
        this.instruct = instruct;
        this.data = data;
        this.description = description;
        this.pot1 = pot1;
        this.pot2 = pot2;
    }

    public void setManualTime(int time) {
        // Splits time into a high byte at index 9 and a low byte at index 11, so data needs at
        // least 12 bytes; e.g. 300 (0x012C) stores 1 and 44, and bits above 15 are dropped.
        data[9] = (byte) (time >> 8);
        data[11] = (byte) (time & 0xFF);
    }
}

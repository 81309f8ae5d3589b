/*
 * Callback contract for reporting a ScrollViewExt's new and previous scroll offsets.
 */
package com.jaltalin.remote;

public interface ScrollViewListener {
    void onScrollChanged(
            ScrollViewExt scrollViewExt,
            int x,
            int y,
            int oldx, int oldy);
}

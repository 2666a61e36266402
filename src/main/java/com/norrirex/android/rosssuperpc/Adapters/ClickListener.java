/*
 * Callback pair: a tap with its view, and a long press, both on a list position.
 */
package com.norrirex.android.rosssuperpc.Adapters;

import android.view.View;

public interface ClickListener {

    public void onPositionClicked(int position, View v);
    public void onLongClicked(int position);
}

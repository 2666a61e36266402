package com.norrirex.android.rosssuperpc.utils;

/**
 * Told the counter's new value after each press of its plus or minus.
 */
public interface CounterListener {
    void onIncClick(String currentValue);

    void onDecClick(String currentValue);
}

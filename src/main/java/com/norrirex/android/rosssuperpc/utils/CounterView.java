/*
 * A horizontal row built in code: a minus button, a centered value label and a plus button,
 * inflatable from XML through the AttributeSet constructor. count holds the value. Every press
 * updates it, copies it into the label and then tells the listener, so setCounterListener must be
 * called before the first press.
 */
package com.norrirex.android.rosssuperpc.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A quantity picker: minus, value, plus. The value starts at 0 and does not go below 0.
 */
public class CounterView extends LinearLayout {
    private final TextView value;
    private int count = 0;
    private CounterListener listener;

    public CounterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        Button minus = new Button(context);
        minus.setText("-");
        value = new TextView(context);
        value.setText("0");
        value.setGravity(Gravity.CENTER);
        // At least two ems wide, so one- and two-digit counts fit.
        value.setMinEms(2);
        Button plus = new Button(context);
        plus.setText("+");
        addView(minus, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(value, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(plus, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        minus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // At 0 the minus keeps the count at 0 but still refreshes the label and calls
                // onDecClick with "0".
                if (count > 0)
                    count--;
                value.setText(String.valueOf(count));
                listener.onDecClick(String.valueOf(count));
            }
        });
        plus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                count++;
                value.setText(String.valueOf(count));
                listener.onIncClick(String.valueOf(count));
            }
        });
    }

    public void setCounterListener(CounterListener listener) {
        this.listener = listener;
    }
}

/*
 * Keeps the unlabelled values and passes them to NumberPicker with the label appended whenever
 * either the values or the label change, so setDisplayedValues and setLabel may be called in any
 * order.
 */
package com.galnenor.iot.lilly.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * A NumberPicker over the goods types, with a label (the temperature unit) that is shown after
 * each displayed value.
 */
public class GoodsTypePicker extends NumberPicker {

    private String[] values;
    private String label = "";

    public GoodsTypePicker(Context context) {
        super(context);
    }

    public GoodsTypePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setDisplayedValues(String[] displayedValues) {
        // Stored without the label, so a later setLabel rebuilds from the originals instead of
        // appending a second label.
        values = displayedValues;
        applyLabel();
    }

    public void setLabel(String label) {
        // A null label counts as no label.
        this.label = label == null ? "" : label;
        applyLabel();
    }

    private void applyLabel() {
        if (values == null) {
            // Null values clear the texts, so the picker falls back to showing its numbers.
            super.setDisplayedValues(null);
            return;
        }
        String[] shown = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            shown[i] = values[i] + label;
        }
        super.setDisplayedValues(shown);
    }
}

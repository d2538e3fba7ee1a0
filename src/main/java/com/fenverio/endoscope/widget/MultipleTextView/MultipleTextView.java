package com.fenverio.endoscope.widget.MultipleTextView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows a text one character per cell, in a row: "5.180" gives five cells.
 */
public class MultipleTextView extends LinearLayout {

    public MultipleTextView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public MultipleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Cells are reused from one text to the next; cells past the new text's length are removed.
     */
    public void setContentText(String text) {
        // text must not be null; an empty text removes every cell.
        int length = text.length();
        // Extra cells are taken from the end, so the cells kept are the leading ones.
        while (getChildCount() > length) {
            removeViewAt(getChildCount() - 1);
        }
        for (int i = 0; i < length; i++) {
            TextView cell;
            if (i < getChildCount()) {
                cell = (TextView) getChildAt(i);
            } else {
                cell = new TextView(getContext());
                cell.setGravity(Gravity.CENTER);
                // Gravity and the 6 px side padding are set only when a cell is created; reused
                // cells keep theirs.
                cell.setPadding(6, 0, 6, 0);
                addView(cell);
            }
            cell.setText(String.valueOf(text.charAt(i)));
        }
    }
}

// Stand-in for org.adw.library.widgets.discreteseekbar.DiscreteSeekBar (not served by any
// registry): a seek bar over [min, max] (android:min / android:max in the layout) that moves in
// steps of dsb_step (res/values/attrs_discreteseekbar.xml) and reports changes to its listener.
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.fenverio.endoscope.R;

public class DiscreteSeekBar extends SeekBar {

    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);
    }

    private final int step;
    private OnProgressChangeListener listener;

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DiscreteSeekBar);
        step = a.getInt(R.styleable.DiscreteSeekBar_dsb_step, 1);
        a.recycle();
        setKeyProgressIncrement(step);
    }

    public int getStep() {
        return step;
    }

    /**
     * A move to the value the bar already has is reported too: PlaceSearchDialog's sweep starts by
     * moving to the minimum, where the bar opens, and waits for the level that move asks for.
     */
    @Override
    public void setProgress(int progress, boolean animate) {
        // The library's DiscreteSeekBar reports only changed values. This stub also reports a move
        // to the current value.
        if (progress == getProgress() && listener != null) {
            listener.onProgressChanged(this, progress, false);
        }
        super.setProgress(progress, animate);
    }

    public void setOnProgressChangeListener(final OnProgressChangeListener listener) {
        this.listener = listener;
        setOnSeekBarChangeListener(listener == null ? null : new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.onProgressChanged(DiscreteSeekBar.this, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.onStartTrackingTouch(DiscreteSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onStopTrackingTouch(DiscreteSeekBar.this);
            }
        });
    }
}

/*
 * A static guide screen: the base class inflates its layout, gives it the user_guide title and
 * shows the up arrow, and clicks do nothing.
 */
package com.fenverio.endoscope.ui;

import android.view.View;

import com.fenverio.endoscope.BaseActivityOSChina;
import com.fenverio.endoscope.R;

/**
 * The user guide opened from the help screen.
 */
public class InstructionActivity extends BaseActivityOSChina {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_instruction;
    }

    @Override
    protected int getTitleResId() {
        return R.string.user_guide;
    }

    @Override
    protected boolean showBackButton() {
        return true;
    }

    @Override
    public void onClick(View v) {
    }
}

/*
 * Subclasses supply a layout, a title string and whether to show the up arrow. onCreate applies
 * them in that order after the base setup, and the action bar's home item then closes the screen.
 */
package com.fenverio.endoscope;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;

import com.fenverio.endoscope.ui.BaseActivity;

/**
 * A screen built from its layout, title and back button; its layout's rows name onClick
 * (android:onClick).
 */
public abstract class BaseActivityOSChina extends BaseActivity implements View.OnClickListener {

    protected abstract int getLayoutResId();

    protected abstract int getTitleResId();

    protected abstract boolean showBackButton();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        setTitle(getTitleResId());
        ActionBar actionBar = getSupportActionBar();
        // The action bar is null under a theme without one, and then the back arrow setting is
        // skipped.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(showBackButton());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow reports android.R.id.home, and finish() closes this screen, returning to
        // whatever lies under it in the task.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

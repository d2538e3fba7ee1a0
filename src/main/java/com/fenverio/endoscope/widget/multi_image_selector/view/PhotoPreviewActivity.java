/*
 * Starts the preview screen from intent extras: the path list under "all" and the start index
 * under "position", which defaults to 0.
 */
package com.fenverio.endoscope.widget.multi_image_selector.view;

import android.os.Bundle;

public class PhotoPreviewActivity extends BasePhotoPreviewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(getIntent().getExtras());
    }

    protected void init(Bundle extras) {
        if (extras == null) {
            // Without extras nothing is set or bound.
            return;
        }

        photos = extras.getStringArrayList("all");
        current = extras.getInt("position", 0);
        updatePageNumber();
        bindData();
    }

}

/*
 * An AppCompat image view forced square by its width: whatever height the normal measure pass
 * chose, for example 200 with a width of 120, becomes 120.
 */
package com.fenverio.endoscope.widget.multi_image_selector.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class SquaredImageView extends AppCompatImageView {
  public SquaredImageView(Context context) {
    super(context);
  }

  public SquaredImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // The height spec only matters inside the super call; the final height always copies the
    // width.
    setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
  }
}

/*
 * Shows one image with a loading spinner in an inflated layout and loads it through Glide. It
 * reroutes click listeners so that taps on the inner gesture image view reach whoever called
 * setOnClickListener on this layout.
 */
package com.fenverio.endoscope.widget.multi_image_selector.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.fenverio.endoscope.R;
import com.fenverio.endoscope.widget.multi_image_selector.polites.GestureImageView;

public class PhotoPreview extends LinearLayout implements View.OnClickListener {


  private ProgressBar pbLoading;
  private GestureImageView ivContent;

  public PhotoPreview(Context context) {
    super(context);
    LayoutInflater.from(context).inflate(R.layout.view_photopreview, this, true);
    pbLoading = (ProgressBar) findViewById(R.id.pb_loading_vpp);
    ivContent = (GestureImageView) findViewById(R.id.iv_content_vpp);
    ivContent.setOnClickListener(this);
  }

  /**
   * Both attribute constructors drop attrs and the style and delegate to the single-argument
   * constructor, so XML attributes set on this view are not applied.
   */
  public PhotoPreview(Context context, AttributeSet attrs, int defStyleAttr) {
    this(context);
  }

  public PhotoPreview(Context context, AttributeSet attrs){
    this(context);
  }

  public void loadImage(String url) {
    try {
      // Glide exceptions thrown here are only printed, not rethrown.
      Glide.with(getContext()).load(url).into(ivContent);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private OnClickListener imageClickListener;

  /**
   * The listener is stored rather than registered on the layout itself, so only taps on the image
   * view reach it.
   */
  @Override
  public void setOnClickListener(OnClickListener l) {
    this.imageClickListener = l;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.iv_content_vpp:
        if(imageClickListener != null){
          // The listener receives the image view, not this layout.
          imageClickListener.onClick(ivContent);
        }
        break;
    }
  }

}

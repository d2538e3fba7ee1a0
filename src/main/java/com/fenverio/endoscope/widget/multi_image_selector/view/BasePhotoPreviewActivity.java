/*
 * Lays out a full-screen black pager with a white page label at the top centre and keeps the label
 * in step with the page shown. Subclasses fill photos and current. bindData then attaches the
 * adapter, which builds one PhotoPreview per page it creates and loads that page's path, and moves
 * to current. Each page change stores the new index in current and redraws the label.
 */
package com.fenverio.endoscope.widget.multi_image_selector.view;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Pages through photos, one PhotoPreview per page, with "position/count" shown on top.
 * Subclasses set photos and current, then call updatePageNumber and bindData.
 */
public class BasePhotoPreviewActivity extends Activity implements ViewPager.OnPageChangeListener {
    protected ArrayList<String> photos;
    protected int current;

    private ViewPager mViewPager;
    private TextView tvPageNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        mViewPager = new ViewPager(this);
        // A generated id gives the pager an id, which the framework needs to save and restore its
        // state.
        mViewPager.setId(View.generateViewId());
        root.addView(mViewPager);
        tvPageNumber = new TextView(this);
        tvPageNumber.setTextColor(Color.WHITE);
        // The padding is 16 raw pixels above and below the label.
        tvPageNumber.setPadding(0, 16, 0, 16);
        root.addView(tvPageNumber, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        setContentView(root);
        mViewPager.addOnPageChangeListener(this);
    }

    /**
     * Shows the page of current, counted from one: the third of five photos gives "3/5".
     */
    protected void updatePageNumber() {
        tvPageNumber.setText((current + 1) + "/" + photos.size());
    }

    /**
     * photos must be set before this call, since the adapter's count and pages read it.
     */
    protected void bindData() {
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setCurrentItem(current);
    }

    private PagerAdapter mPagerAdapter = new PagerAdapter() {

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // Each page is a fresh PhotoPreview. It is added to the container before its image
            // loads and removed again in destroyItem.
            PhotoPreview photoPreview = new PhotoPreview(BasePhotoPreviewActivity.this);
            container.addView(photoPreview);
            photoPreview.loadImage(photos.get(position));
            return photoPreview;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page view itself is the key instantiateItem returns, so identity decides.
            return view == object;
        }
    };

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // current keeps following the page, so the label and subclasses see the page now shown.
        current = position;
        updatePageNumber();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}

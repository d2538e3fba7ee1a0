/*
 * Shows a bottom sheet of buttons from a Builder's settings and reports back through
 * ActionSheetListener. Builder.show puts the titles and the touch-outside flag into the fragment's
 * arguments, sets the listener on the new instance and shows it. onCreateDialog then builds the
 * buttons from those arguments. A press on an other button calls onOtherButtonClick with its index
 * before the sheet closes, and every close ends in onDismiss, which reports whether a button was
 * picked.
 */
package com.fenverio.endoscope.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A sheet of buttons rising from the bottom of the screen: one per other-button title, then a
 * cancel button. Its views are built with the caller's context, so they take the look of the
 * caller's theme (SettingActivity applies ActionSheetStyleiOS7 for them).
 */
public class ActionSheet extends DialogFragment implements View.OnClickListener {
    private static final String ARG_CANCEL_TITLE = "cancel_title";
    private static final String ARG_OTHER_TITLES = "other_titles";
    private static final String ARG_CANCELABLE_ONTOUCHOUTSIDE = "cancelable_ontouchoutside";

    /**
     * Only Builder.show sets this; it is never stored in the arguments. While it is null the sheet
     * still closes on every button but reports nothing.
     */
    private ActionSheetListener mListener;
    // Set when a button was pressed, so onDismiss reports a pick as no cancel.
    private boolean mPicked;

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context, fragmentManager);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments are the ones Builder.show sets, and every read below depends on them.
        Bundle args = getArguments();
        Context context = getActivity();
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        // With no other titles set the array is null, and the sheet holds only the cancel button.
        String[] titles = args.getStringArray(ARG_OTHER_TITLES);
        if (titles != null) {
            for (int i = 0; i < titles.length; i++) {
                // The button id is its index, which onClick hands to the listener.
                panel.addView(createButton(context, titles[i], i));
            }
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(panel);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 gives the scroll view only the room the cancel button leaves, so
        // a long list scrolls while cancel stays below it.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // View.NO_ID is -1 and can never equal a title index, which starts at 0; onClick tells
        // cancel apart by it.
        Button cancel = createButton(context, args.getString(ARG_CANCEL_TITLE), View.NO_ID);
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The margin is 16 raw pixels, not scaled by screen density.
        cancelParams.topMargin = 16;
        root.addView(cancel, cancelParams);
        dialog.setContentView(root);

        // This is false unless the Builder asked for it, since the Builder's flag starts false.
        dialog.setCanceledOnTouchOutside(args.getBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE));
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A transparent window background leaves only the buttons visible over the screen.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    private Button createButton(Context context, String title, int id) {
        Button button = new Button(context);
        button.setId(id);
        button.setText(title);
        button.setOnClickListener(this);
        return button;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != View.NO_ID) {
            // mPicked is set before the dismissal below, so the onDismiss that follows reports
            // isCancel false. The cancel button skips this and reads as a cancel.
            mPicked = true;
            if (mListener != null) {
                mListener.onOtherButtonClick(this, v.getId());
            }
        }
        // Dismissing with state loss allowed lets a click close the sheet even after the
        // activity's state was saved.
        dismissAllowingStateLoss();
    }

    /**
     * Reached for every way the sheet closes: a button, a touch outside or the back key. Only a
     * press on an other button is not a cancel.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mListener != null) {
            mListener.onDismiss(this, !mPicked);
        }
    }

    public static class Builder {
        private Context mContext;
        private FragmentManager mFragmentManager;
        private String mCancelButtonTitle;
        private String[] mOtherButtonTitles;
        private boolean mCancelableOnTouchOutside;
        private ActionSheetListener mListener;

        public Builder(Context context, FragmentManager fragmentManager) {
            mContext = context;
            mFragmentManager = fragmentManager;
        }

        public Builder setCancelButtonTitle(int strId) {
            // The string resource is resolved at once with the Builder's context. An unset title
            // leaves the cancel button without text.
            mCancelButtonTitle = mContext.getString(strId);
            return this;
        }

        public Builder setOtherButtonTitles(String... titles) {
            mOtherButtonTitles = titles;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            mCancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            mListener = listener;
            return this;
        }

        public ActionSheet show() {
            Bundle args = new Bundle();
            args.putString(ARG_CANCEL_TITLE, mCancelButtonTitle);
            args.putStringArray(ARG_OTHER_TITLES, mOtherButtonTitles);
            args.putBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE, mCancelableOnTouchOutside);
            ActionSheet actionSheet = new ActionSheet();
            actionSheet.setArguments(args);
            // The listener goes on the instance directly, not into the arguments with the other
            // settings.
            actionSheet.mListener = mListener;
            // Every sheet is shown under the same tag, "actionSheet".
            actionSheet.show(mFragmentManager, "actionSheet");
            return actionSheet;
        }
    }

    public interface ActionSheetListener {
        void onDismiss(ActionSheet actionSheet, boolean isCancel);

        /**
         * index is the title's position in the array given to setOtherButtonTitles, so the second
         * title gives 1.
         */
        void onOtherButtonClick(ActionSheet actionSheet, int index);
    }
}

/*
 * Shows the direction screen, giving the base class its layout, its title and a back button. A tap
 * on the user guide opens InstructionActivity, while the support row and every share and Tencent
 * UI listener callback have empty bodies.
 */
package com.fenverio.endoscope.ui;

import android.content.Intent;
import android.view.View;

import com.fenverio.endoscope.BaseActivityOSChina;
import com.fenverio.endoscope.R;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class DirectionActivity  extends BaseActivityOSChina implements IUiListener {

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_direction;
	}

	@Override
	protected int getTitleResId() {
		return R.string.direction;
	}

	@Override
	protected boolean showBackButton() {
		return true;
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id; any id other than the two cases falls through untouched.
		switch (v.getId()) {
			case R.id.re_support:
				break;
			case R.id.user_guide:
				Intent intent=new Intent(this,InstructionActivity.class);
				startActivity(intent);
				break;
		}
	}

	@Override
	public void onShareStart() {

	}

	@Override
	public void onShareFinish() {

	}

	@Override
	public void onCancel() {

	}

	@Override
	public void onComplete(Object o) {

	}

	@Override
	public void onError(UiError uiError) {

	}
}

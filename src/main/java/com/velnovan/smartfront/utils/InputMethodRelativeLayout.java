/*
 * Passes layout height changes to one listener, reading a shrink as "shown" and a growth as
 * "hidden".
 */
package com.velnovan.smartfront.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Tells its listener when the soft keyboard shows (the height shrinks) or hides (it grows back).
 */
public class InputMethodRelativeLayout extends RelativeLayout {

	private OnSizeChangedListenner onSizeChangedListenner;

	public InputMethodRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSizeChangedListenner(OnSizeChangedListenner listenner) {
		onSizeChangedListenner = listenner;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// oldh == 0 skips the first layout pass, and equal heights skip width-only changes. A
		// change from 1920 to 1100 reports shown=true; from 1100 back to 1920 it reports false.
		if (onSizeChangedListenner != null && oldh != 0 && h != oldh) {
			onSizeChangedListenner.onSizeChange(h < oldh, w, h);
		}
	}

	public interface OnSizeChangedListenner {
		void onSizeChange(boolean shown, int w, int h);
	}
}

/*
 * Base activity that binds the three title-bar views. Call initHead only after a layout holding
 * those ids is set, since otherwise the lookups find nothing.
 */
package com.velnovan.smartfront.utils.base;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.bx_smart.core.R;

public class BaseActivity extends Activity {

	protected View top_left;
	protected TextView top_title, top_right;

	/**
	 * 绑定标题栏, 1 显示 0 隐藏
	 */
	public void initHead(int left, int right) {
		top_left = findViewById(R.id.id_title_back);
		top_title = (TextView) findViewById(R.id.id_title_tv);
		top_right = (TextView) findViewById(R.id.id_title_right);
		// Any value other than 1 hides the view with GONE, so it takes no space.
		top_left.setVisibility(left == 1 ? View.VISIBLE : View.GONE);
		top_right.setVisibility(right == 1 ? View.VISIBLE : View.GONE);
	}
}

/*
 * Sets up the dorm-check sign-in screen header from the teacher_cqqd layout. It reads three URLs
 * from intent extras named sso_url, ser_url and file_url, which differ from the ssourl-style keys
 * StepInfoActivity uses. The left header button closes the screen, and the right one is labelled
 * but has an empty click handler.
 */
package com.velnovan.smartfront.activity;

import android.os.Bundle;
import android.view.View;

import com.bx_smart.core.R;
import com.velnovan.smartfront.utils.base.BaseActivity;

public class Teacher_CqqdActivity extends BaseActivity {
	protected String sso_url = "" ;
	protected String ser_url = "" ;
	protected String file_url = "" ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.teacher_cqqd);
		sso_url = getIntent().getStringExtra("sso_url");
		ser_url = getIntent().getStringExtra("ser_url");
		file_url = getIntent().getStringExtra("file_url");
		init();
	}
	
	/**
	 * Must run after setContentView, since initHead and the header views depend on the inflated
	 * layout.
	 */
	public void init() {
		initHead(1, 1);
		top_title.setText("查寝签到");
		top_right.setText("我的查寝");
		top_left.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		top_right.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
			}
		});
	}

}

/*
 * Shows an AMap 2D map for a process step. onCreate copies the intent extras into inherited
 * fields, then initMap configures the map and init wires the header and calls the inherited
 * getBaseMap. The MapView receives each of the activity's lifecycle calls, as AMap's MapView
 * requires. The right header button forwards the same extras to StepInfoActivity, and
 * showAlertDialog displays a step's description or a toast when there is none.
 */
package com.velnovan.smartfront.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps2d.MapView;
import com.bx_smart.core.R;
import com.velnovan.smartfront.utils.base.BaseMapInterface;
import com.velnovan.smartfront.utils.base.CustomDialog;
import com.velnovan.smartfront.utils.custom.InfoWinAdapter;

public class MapOverlayActivity extends BaseMapInterface {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groundoverlay_activity);
		context = MapOverlayActivity.this;
		mapview = (MapView) findViewById(R.id.map);
		// The saved state has to reach the MapView before initMap calls getMap.
		mapview.onCreate(savedInstanceState);
		// Extras must be present; each key is read without a default, so a missing key leaves its
		// field null.
		bundle = getIntent().getExtras();
		pid = bundle.getString("pid");// 流程
		campus = bundle.getString("centerLat");// 校区
		intentArg = bundle.getString("arg");
		sso_url = bundle.getString("ssourl");
		ser_url = bundle.getString("serurl");
		file_url = bundle.getString("fileurl");
		smart_name = bundle.getString("smartname");
		initMap();
		init();
	}

	private void initMap() {
		// The null guard ensures the listeners are registered only once per activity instance.
		if (amap == null) {
			amap = mapview.getMap();
			amap.getUiSettings().setMyLocationButtonEnabled(true);
			amap.setMyLocationEnabled(true);
			amap.setLocationSource(this);
			amap.setOnMarkerClickListener(this);
			amap.setOnInfoWindowClickListener(this);
			amap.setInfoWindowAdapter(this);
			amap.setOnMapClickListener(this);
			amap.setOnMarkerClickListener(this);
			adapter = new InfoWinAdapter();
			// The later call takes effect, so InfoWinAdapter, not this activity, supplies the info
			// windows.
			amap.setInfoWindowAdapter(adapter);
		}
	}

	private void init() {
		mright = (TextView) findViewById(R.id.map_right);
		initHead(1, 0);
		top_title.setText("地图指南");
		top_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mright.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same keys and values are passed on, so StepInfoActivity receives the same
				// process and server settings.
				Intent intent = new Intent(context, StepInfoActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("arg", intentArg);
				bundle.putString("pid", pid);
				bundle.putString("ssourl", sso_url);
				bundle.putString("serurl", ser_url);
				bundle.putString("fileurl", file_url);
				bundle.putString("smartname", smart_name);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		mapListLine = (LinearLayout) findViewById(R.id.campus_list);
		// Called last, once the header and mapListLine are bound.
		getBaseMap();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapview.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapview.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapview.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onDestroy is forwarded only when the view was bound.
		if (mapview != null) {
			mapview.onDestroy();
		}
	}

	public void showAlertDialog(String msg) {
		// "" and the literal "null" get the first toast. A null msg fails both equals checks,
		// reaches the inner test and gets the "current step" toast instead.
		if ("".equals(msg) || "null".equals(msg)) {
			Toast.makeText(context, "暂无说明!", Toast.LENGTH_SHORT).show();
		} else {
			CustomDialog.Builder builder = new CustomDialog.Builder(this);
			try {
				if ("".equals(msg) || null == msg || "null".equals(msg)) {
					Toast.makeText(context, "当前步骤暂无说明!", Toast.LENGTH_SHORT)
							.show();
				} else {

					builder.setMessage(msg);
					builder.setTitle("说明");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();
				}

			} catch (Exception e) {
				// Any failure while building the dialog is only logged, and nothing is shown.
				e.printStackTrace();
			}
		}
	}

}

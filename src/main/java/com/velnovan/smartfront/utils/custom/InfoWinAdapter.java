/*
 * Supplies the whole info window for a marker: the title in black above the snippet in dark grey,
 * on white. Views are built with CoreConfig.mainContext, so it must be set before the map asks for
 * a window. Since getInfoWindow returns a view, getInfoContents, which returns null, does not
 * supply the window's content.
 */
package com.velnovan.smartfront.utils.custom;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.model.Marker;
import com.velnovan.smartfront.utils.db.CoreConfig;

/**
 * 地图信息窗口: 步骤名称和说明
 */
public class InfoWinAdapter implements AMap.InfoWindowAdapter {

	@Override
	public View getInfoWindow(Marker marker) {
		// A new view is built for each request, from the shared main context.
		Context context = CoreConfig.mainContext;
		LinearLayout view = new LinearLayout(context);
		view.setOrientation(LinearLayout.VERTICAL);
		view.setBackgroundColor(Color.WHITE);
		// Padding is in raw pixels.
		view.setPadding(16, 8, 16, 8);
		TextView title = new TextView(context);
		title.setTextColor(Color.BLACK);
		title.setText(marker.getTitle());
		view.addView(title);
		TextView snippet = new TextView(context);
		snippet.setTextColor(Color.DKGRAY);
		snippet.setText(marker.getSnippet());
		view.addView(snippet);
		return view;
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}
}

/*
 * Base activity for a map guide. getBaseMap looks up the school's map settings by smart_name,
 * downloads the map image and lays it over its bounds. It then calls getSteps whether or not that
 * worked. getSteps loads the check-in steps in serial order and adds, for each step, a marker and
 * a tappable row in mapListLine. markers is shared with onMapClick, which hides every step's
 * window. The class also acts as the map's LocationSource, passing one MapLocationUtils fix to the
 * listener. Subclasses provide showAlertDialog and set context, amap, mapListLine and the URL
 * fields before loading.
 */
package com.velnovan.smartfront.utils.base;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.GroundOverlayOptions;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.velnovan.smartfront.utils.MapLocationUtils;
import com.velnovan.smartfront.utils.custom.InfoWinAdapter;
import com.velnovan.smartfront.utils.http.PublicTask;
import com.velnovan.smartfront.utils.http.Public_Callback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地图指南: 基础地图图片叠加在地图上, 每个报到步骤一个标记和一行列表
 */
public abstract class BaseMapInterface extends BaseActivity implements AMap.OnMarkerClickListener,
		AMap.OnInfoWindowClickListener, AMap.InfoWindowAdapter, AMap.OnMapClickListener, LocationSource {

	protected Context context;
	protected MapView mapview;
	protected Bundle bundle;
	/**
	 * A step whose step_serial_no equals pid has its info window opened as soon as it is loaded.
	 */
	protected String pid = "", campus = "", intentArg = "";
	/**
	 * sso_url and ser_url go with every request; file_url prefixes the downloaded map file name;
	 * smart_name is the school number matched in the query.
	 */
	protected String sso_url = "", ser_url = "", file_url = "", smart_name = "";
	protected AMap amap;
	protected InfoWinAdapter adapter;
	protected TextView mright;
	protected LinearLayout mapListLine;
	/**
	 * Holds every step marker added by getSteps; onMapClick walks it to close open windows.
	 */
	protected final List<Marker> markers = new ArrayList<Marker>();
	/**
	 * Set by activate and cleared by deactivate; the location callback checks it, so a fix that
	 * arrives after deactivate is dropped.
	 */
	private OnLocationChangedListener locationListener;

	/**
	 * Receives the snippet (step description) of the tapped info window.
	 */
	public abstract void showAlertDialog(String msg);

	/**
	 * 查询学校的基础地图并叠加, 之后再标出报到步骤 (移动镜头会收起信息窗口)
	 */
	protected void getBaseMap() {
		// One task serves both the settings query and the map download; the download's callback is
		// registered on it with a second postCall.
		final PublicTask task = new PublicTask();
		// JSONObject.quote escapes and wraps smart_name, so ab"c goes in as "ab\"c" and cannot
		// break the JSON.
		String json = "{\"serviceName\":\"srv_sys_parameter_config_select\",\"colNames\":[\"*\"],"
				+ "\"condition\":[{\"colName\":\"school_number\",\"ruleType\":\"eq\",\"value\":"
				+ JSONObject.quote(smart_name) + "}]}";
		task.postHttps(context, ser_url + "/bxsys/select?scgj=1", json, sso_url, ser_url);
		task.postCall(new Public_Callback() {
			@Override
			public void callback(String arg, String str) {
				try {
					// arg is not checked here. Non-JSON text or an empty data array throws, and
					// the catch below shows the toast and still loads the steps.
					JSONObject row = new JSONObject(str).getJSONArray("data").getJSONObject(0);
					// map_bounds holds lat1,lon1,lat2,lon2. For example, "30.1,120.2,30.2,120.3"
					// gives the corners (30.1,120.2) and (30.2,120.3).
					final String[] b = row.getString("map_bounds").split(",");
					task.downFile(context, file_url + row.getString("map_file"));
					task.postCall(new Public_Callback() {
						@Override
						public void callback(String arg, String path) {
							// On success, path is the local file of the downloaded image.
							if ("1".equals(arg)) {
								// The builder takes the extent of both corners, so the two points
								// may come in either order.
								LatLngBounds bounds = LatLngBounds.builder()
										.include(new LatLng(Double.parseDouble(b[0]), Double.parseDouble(b[1])))
										.include(new LatLng(Double.parseDouble(b[2]), Double.parseDouble(b[3]))).build();
								amap.addGroundOverlay(new GroundOverlayOptions()
										.image(BitmapDescriptorFactory.fromPath(path)).positionFromBounds(bounds));
								// Padding 0 fits the camera exactly to the overlay.
								amap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
							} else {
								Toast.makeText(context, "没有基础地图", Toast.LENGTH_SHORT).show();
							}
							// Steps load after either outcome, so markers still appear without a
							// base map.
							getSteps();
						}
					});
				} catch (JSONException | RuntimeException e) {
					Toast.makeText(context, "没有基础地图", Toast.LENGTH_SHORT).show();
					getSteps();
				}
			}
		});
	}

	private void getSteps() {
		PublicTask task = new PublicTask();
		// Ordered by step_serial_no ascending, so rows and markers are added in step order.
		String json = "{\"serviceName\":\"srv_stu_new_register_step_select\",\"colNames\":[\"*\"],"
				+ "\"order\":[{\"colName\":\"step_serial_no\",\"orderType\":\"asc\"}]}";
		task.postHttps(context, ser_url + "/bxsys/select?scgj=1", json, sso_url, ser_url);
		task.postCall(new Public_Callback() {
			@Override
			public void callback(String arg, String str) {
				// A failed query is dropped silently: no markers and no rows.
				if (!"1".equals(arg)) {
					return;
				}
				try {
					JSONArray arr = new JSONObject(str).getJSONArray("data");
					for (int i = 0; i < arr.length(); i++) {
						JSONObject step = arr.getJSONObject(i);
						// latitude, longitude and step_name are required and throw when missing;
						// an absent description becomes "" through optString.
						final Marker marker = amap.addMarker(new MarkerOptions()
								.position(new LatLng(step.getDouble("latitude"), step.getDouble("longitude")))
								.title(step.getString("step_name")).snippet(step.optString("description")));
						markers.add(marker);
						TextView row = new TextView(context);
						row.setPadding(24, 12, 24, 12);
						row.setText(step.getString("step_name"));
						row.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Each row captures its own marker, so a tap centres that step and
								// opens its window.
								amap.moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
								marker.showInfoWindow();
							}
						});
						mapListLine.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT));
						if (step.getString("step_serial_no").equals(pid)) {
							marker.showInfoWindow();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		marker.showInfoWindow();
		return true;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		showAlertDialog(marker.getSnippet());
	}

	@Override
	public void onMapClick(LatLng latLng) {
		for (Marker marker : markers) {
			marker.hideInfoWindow();
		}
	}

	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	@Override
	public void activate(OnLocationChangedListener listener) {
		locationListener = listener;
		MapLocationUtils location = new MapLocationUtils();
		location.postCall(new Public_Callback() {
			@Override
			public void callback(String arg, String str) {
				if ("1".equals(arg) && locationListener != null) {
					try {
						JSONObject json = new JSONObject(str);
						Location loc = new Location("amap");
						loc.setLatitude(json.getDouble("lat"));
						loc.setLongitude(json.getDouble("lon"));
						locationListener.onLocationChanged(loc);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		// The callback is registered before the request starts.
		location.getLocation(context);
	}

	@Override
	public void deactivate() {
		// A pending fix that arrives after this point is ignored because the listener is null.
		locationListener = null;
	}
}

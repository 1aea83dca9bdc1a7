/*
 * Opens MapOverlayActivity against the test server and checks the base-map download, the two step
 * markers and their info windows, the description dialog or toast, and the jump to
 * StepInfoActivity. open() saves a login, seeds two register steps, passes the server URLs and ids
 * as intent extras, and waits until the campus list holds both steps. A test that needs a base map
 * seeds the map config before calling open().
 */
package com.velnovan.smartfront.utils.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.LinearLayout;

import com.bx_smart.core.R;
import com.velnovan.ServerTestBase;
import com.velnovan.smartfront.activity.MapOverlayActivity;
import com.velnovan.smartfront.activity.StepInfoActivity;
import com.velnovan.smartfront.utils.db.CoreConfig;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BaseMapInterfaceTest extends ServerTestBase {

	private MapOverlayActivity open() {
		savedLogin("123456");
		// Step 2 has an empty description, which later leads to the no-description toast instead
		// of the dialog.
		server.seed("srv_stu_new_register_step", "[{\"step_serial_no\":\"1\",\"step_name\":\"报到\",\"description\":\"到体育馆\","
				+ "\"latitude\":30.005,\"longitude\":120.005},{\"step_serial_no\":\"2\",\"step_name\":\"缴费\",\"description\":\"\","
				+ "\"latitude\":30.006,\"longitude\":120.006}]");
		Intent intent = new Intent().putExtra("ssourl", server.url()).putExtra("serurl", server.url()).putExtra("pid", "2")
				.putExtra("fileurl", server.url() + "/download?filePath=").putExtra("smartname", "S01").putExtra("arg", "step");
		MapOverlayActivity map = Robolectric.buildActivity(MapOverlayActivity.class, intent).setup().get();
		CoreConfig.mainContext = map;
		// Two children mean that both seeded steps came back from the server.
		waitFor(() -> ((LinearLayout) map.findViewById(R.id.campus_list)).getChildCount() == 2);
		return map;
	}

	@Test
	public void baseMapStepsAndTheirDescriptions() throws Exception {
		// The bounds span 30.0 to 30.01 latitude and 120.0 to 120.01 longitude, which contains
		// both seeded steps.
		server.seed("srv_sys_parameter_config", "[{\"school_number\":\"S01\",\"map_file\":\"maps/campus.png\","
				+ "\"map_bounds\":\"30.0,120.0,30.01,120.01\"}]");
		server.seedFile("maps/campus.png", new byte[] { 1, 2, 3 });
		MapOverlayActivity map = open();
		// The three seeded bytes must land in the local map file, so a length of 3 shows that the
		// download completed.
		assertEquals(3, new File(CoreConfig.SD_DIR_PATH + "/map/a.temp").length());
		assertEquals("报到", map.markers.get(0).getTitle());
		assertEquals("到体育馆", map.markers.get(0).getSnippet());
		// After loading, the second marker's info window is shown. Clicking the first list entry
		// moves the window to the first marker, and a map click hides it.
		waitFor(map.markers.get(1)::isInfoWindowShown);
		((LinearLayout) map.findViewById(R.id.campus_list)).getChildAt(0).performClick();
		waitFor(map.markers.get(0)::isInfoWindowShown);
		map.onMapClick(null);
		assertFalse(map.markers.get(0).isInfoWindowShown());

		map.onInfoWindowClick(map.markers.get(0));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof CustomDialog && dialog.isShowing());
		assertEquals("说明", shadowOf(dialog).getTitle());
		// Step 2's empty description gives a toast instead of a dialog.
		map.onInfoWindowClick(map.markers.get(1));
		assertEquals("暂无说明!", ShadowToast.getTextOfLatestToast());

		// map_right starts StepInfoActivity with the pid, smartname and arg extras that open()
		// passed in.
		map.findViewById(R.id.map_right).performClick();
		Intent step = shadowOf(map).getNextStartedActivity();
		assertEquals(StepInfoActivity.class.getName(), step.getComponent().getClassName());
		assertEquals("2", step.getStringExtra("pid"));
		assertEquals("S01", step.getStringExtra("smartname"));
		assertEquals("step", step.getStringExtra("arg"));
	}

	@Test
	public void noBaseMapIsTold() {
		// No srv_sys_parameter_config row is seeded here, so the activity reports that there is no
		// base map.
		open();
		assertEquals("没有基础地图", ShadowToast.getTextOfLatestToast());
	}
}

/*
 * Tests the classroom screen, which loads buildings, floors and classrooms into two spinners and a
 * list, and after a date is picked shows that day's use in a grid. open() seeds the classroom rows
 * and starts the screen with the server address in both URL extras. The first test seeds the other
 * tables before calling it. The second test covers an empty classroom answer and a row without
 * classroom_no, each told by its own toast.
 */
package com.velnovan.smartfront.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.bx_smart.core.R;
import com.velnovan.ServerTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class JiaoShiActivityTest extends ServerTestBase {

	private JiaoShiActivity open(String classrooms) {
		savedLogin("123456");
		server.seed("srv_tch_bscinfo_classroom_info", classrooms);
		Intent intent = new Intent().putExtra("ssourl", server.url()).putExtra("serurl", server.url());
		return Robolectric.buildActivity(JiaoShiActivity.class, intent).setup().get();
	}

	@Test
	public void buildingsFloorsClassroomsAndTheDaysUse() {
		server.seed("srv_tch_bscinfo_building_info", "[{\"building_name\":\"一教\"},{\"building_name\":\"二教\"}]");
		server.seed("srv_tch_bscinfo_floor_info", "[{\"floor_no\":\"1\"},{\"floor_no\":\"2\"},{\"floor_no\":\"3\"}]");
		server.seed("srv_tch_classroom_use", "[{\"use_date\":\"2025-03-05\",\"classroom_name\":\"一教102\",\"section\":3},"
				+ "{\"use_date\":\"2026-12-18\",\"classroom_name\":\"一教101\",\"section\":1}]");
		JiaoShiActivity screen = open("[{\"classroom_no\":\"101\",\"classroom_name\":\"一教101\"},"
				+ "{\"classroom_no\":\"102\",\"classroom_name\":\"一教102\"}]");
		Spinner buildings = screen.findViewById(R.id.spinner), floors = screen.findViewById(R.id.louceng_spinner);
		ListView rooms = screen.findViewById(R.id.jiaoshi_listview);
		// Loading is asynchronous, so the test waits until both spinners hold their counts and the
		// list has an adapter before reading them.
		waitFor(() -> buildings.getCount() == 2 && floors.getCount() == 3 && rooms.getAdapter() != null);
		assertEquals("一教102", rooms.getAdapter().getItem(1));
		buildings.setSelection(1);
		floors.setSelection(2);
		// Running the main looper delivers the spinner selection callbacks, which set the screen's
		// build and number fields read below.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("二教", screen.build);
		assertEquals("3", screen.number);

		// The date layout reacts to a touch, so a raw ACTION_DOWN event is dispatched instead of a
		// click.
		screen.findViewById(R.id.date_layout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months are zero-based, so month 2 picks the month of the first seeded
		// use row. The second use row falls on another day.
		picker.updateDate(2025, 2, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		GridView grid = screen.findViewById(R.id.week_grid_line);
		waitFor(() -> grid.getAdapter() != null);
		// Position 12 is expected to carry the use row's colour, and position 0 to have no
		// background at all.
		assertEquals(20, grid.getAdapter().getCount());
		assertEquals(0xffff9800, ((ColorDrawable) grid.getAdapter().getView(12, null, grid).getBackground()).getColor());
		assertNull(grid.getAdapter().getView(0, null, grid).getBackground());
	}

	@Test
	public void noClassroomOrABadRowIsTold() {
		open("[]");
		waitFor(() -> "没有查询到匹配的教室数据!".equals(ShadowToast.getTextOfLatestToast()));
		// A row lacking classroom_no is reported as a processing error, not as an empty result.
		open("[{\"classroom_name\":\"无编号\"}]");
		waitFor(() -> "教室数据处理异常!".equals(ShadowToast.getTextOfLatestToast()));
	}
}

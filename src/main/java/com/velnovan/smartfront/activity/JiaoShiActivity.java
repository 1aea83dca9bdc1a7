/*
 * Classroom lookup screen: it reads the SSO and server URLs from the launch extras, then fills a
 * building spinner, a floor spinner, a list of classroom names and, for a chosen date, a grid
 * marking which periods are in use. Every query posts a JSON select request to ser_url plus
 * /bxsys/select and handles the reply asynchronously in a Public_Callback, acting only when the
 * type is "1". regionQuery must have filled classRoomNameList before teachQuery can draw, since
 * the grid only covers rooms in that list. The grid has ten cells per room, one per period,
 * coloured orange where classRoominfo holds "1".
 */
package com.velnovan.smartfront.activity;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bx_smart.core.R;
import com.velnovan.smartfront.utils.base.BaseActivity;
import com.velnovan.smartfront.utils.base.adapter.ClassAdapter;
import com.velnovan.smartfront.utils.http.PublicTask;
import com.velnovan.smartfront.utils.http.Public_Callback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JiaoShiActivity extends BaseActivity {
	
	private FrameLayout grideFl;
	private LinearLayout date_Layout;
	private TextView inputdate = null;
	private GridView gridView, gridView_title;
	private ListView mListView;
	private Spinner date_spinner, s, s1;
	private ArrayAdapter<String> arr_adapter;
	private ArrayAdapter<String> number_adapter;
	private View view_margin;
	String build = "", number = "";
	List<String> mList = new ArrayList<>();
	List<String> classRoomNameList=null;
	Map<String,List<String>> classRoominfo=null;
	private ClassAdapter classAdapter,classAdapter_title;
	private MyGridviewAdapter gridviewAdapter;
	private boolean b;
	private ProgressDialog mDialog;
	private Context context;
	private PublicTask  task= new PublicTask();
	
	protected  String sso_url="";
	protected  String ser_url="";
	protected  String file_url="";
	protected  String smartname="";

	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jiaoshi_activity);
		context = this;
		// The launch intent must carry extras; the server and SSO URLs read here are used by every
		// query below.
		Bundle b = getIntent().getExtras();
        
		sso_url = b.getString("ssourl");
		ser_url = b.getString("serurl");
		file_url = b.getString("fileurl");
		smartname = b.getString("smartname");
		
		// init must run first: it looks up the spinners and list view that the queries fill.
		init();
	    buildQuery();
		numberOfQuery();
		regionQuery();
	}
	


	private void init() {
		initHead(1, 0); 
		top_title.setText("教室查询");
		top_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		grideFl = (FrameLayout) findViewById(R.id.week_grid_fl);
		date_Layout = (LinearLayout) findViewById(R.id.date_layout);
		inputdate = (TextView) findViewById(R.id.date);
		mListView = (ListView) findViewById(R.id.jiaoshi_listview);
		gridView = (GridView) findViewById(R.id.week_grid_line);
		s = (Spinner) findViewById(R.id.spinner);
		s1 = (Spinner) findViewById(R.id.louceng_spinner);
		// The label starts at today, and its text is what teachQuery sends as use_date.
		inputdate.setText(getDate());
		date_Layout.setOnTouchListener(new MyListener());
	}




	/**
	 * Produces zero-padded year-month-day text; MyListener splits it on "-" to seed the picker, so
	 * the pattern and separator must stay.
	 */
	private String getDate() {
		Date date = new Date();
		SimpleDateFormat sfd = new SimpleDateFormat("yyyy-MM-dd");
		String time = sfd.format(date);
		return time;
	}

	/**
	 * 课表查询
	 */
	private void teachQuery(){
		// JSONObject.quote escapes the date text so it forms a valid JSON string inside the
		// hand-built request.
		String json = "{\"serviceName\":\"srv_tch_classroom_use_select\",\"colNames\":[\"*\"],"
				+ "\"condition\":[{\"colName\":\"use_date\",\"ruleType\":\"eq\",\"value\":"
				+ JSONObject.quote(inputdate.getText().toString()) + "}]}";
		PublicTask useTask = new PublicTask();
		useTask.postHttps(context, ser_url + "/bxsys/select?scgj=1", json, sso_url, ser_url);
		useTask.postCall(new Public_Callback() {
			@Override
			public void callback(String type, String str) {
				// 表格只画教室列表里的教室
				if (!"1".equals(type) || classRoomNameList == null) {
					return;
				}
				try {
					JSONArray arr = new JSONObject(str).getJSONArray("data");
					// 每间教室 11 项, 第 1 到 10 节有课为 "1"
					classRoominfo = new HashMap<String, List<String>>();
					// The map is rebuilt on each reply so marks from a previously chosen date do
					// not carry over.
					for (String name : classRoomNameList) {
						classRoominfo.put(name, new ArrayList<String>(Collections.nCopies(11, "0")));
					}
					for (int j = 0; j < arr.length(); j++) {
						// Rows for rooms outside the list give null and are skipped; a section
						// beyond 10 throws IndexOutOfBoundsException, caught below.
						List<String> sections = classRoominfo.get(arr.getJSONObject(j).getString("classroom_name"));
						if (sections != null) {
							sections.set(arr.getJSONObject(j).getInt("section"), "1");
						}
					}
					// A fresh adapter is set so the grid redraws from the new map.
					gridviewAdapter = new MyGridviewAdapter();
					gridView.setAdapter(gridviewAdapter);
				} catch (JSONException | IndexOutOfBoundsException e) {
					e.printStackTrace();
					Toast.makeText(context, "教室数据处理异常!", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * 楼号查询
	 */
	private void buildQuery() {
		arr_adapter = spinnerQuery("srv_tch_bscinfo_building_info_select", "building_name", s);
	}

	/**
	 * 房间号查询
	 */
	private void numberOfQuery() {
		number_adapter = spinnerQuery("srv_tch_bscinfo_floor_info_select", "floor_no", s1);
	}

	/**
	 * 查询一列名称放入下拉框, 选中的记入 build 或 number
	 */
	private ArrayAdapter<String> spinnerQuery(String serviceName, final String colName, final Spinner spinner) {
		// The adapter starts empty and is attached at once; rows arrive later from the callback,
		// and ArrayAdapter.add refreshes the spinner.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// One listener serves both spinners; comparing by reference with s decides whether
				// the choice goes to build or number.
				if (spinner == s) {
					build = adapter.getItem(position);
				} else {
					number = adapter.getItem(position);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		PublicTask query = new PublicTask();
		// colName is pasted unescaped into the JSON, so it must be a plain column name.
		query.postHttps(context, ser_url + "/bxsys/select?scgj=1", "{\"serviceName\":\"" + serviceName
				+ "\",\"colNames\":[\"" + colName + "\"]}", sso_url, ser_url);
		query.postCall(new Public_Callback() {
			@Override
			public void callback(String type, String str) {
				if (!"1".equals(type)) {
					return;
				}
				try {
					JSONArray arr = new JSONObject(str).getJSONArray("data");
					for (int j = 0; j < arr.length(); j++) {
						// Each row adds its colName value in reply order; repeated values become
						// separate entries.
						adapter.add(arr.getJSONObject(j).getString(colName));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		return adapter;
	}
	

	/**
	 * 教室查询
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1) 
	private void regionQuery(){
		
		 String json= "{\n" + 
		 		"    \"serviceName\": \"srv_tch_bscinfo_classroom_info_select\",\n" + 
		 		"    \"queryMethod\":\"select\",    \"colNames\": [\n" + 
		 		"        \"*\"\n" + 
		 		"    ]\n" + 
		 		"}";
		 
		 String url = ser_url + "/bxsys/select?scgj=1";
		 
		 // Reuses the single task field on every call, where the other queries create a PublicTask
		 // each time.
		 task.postHttps( this.context, url,json, sso_url, ser_url);
		 task.postCall(new Public_Callback() {			
			
			@Override
			public void callback(String type, String str) {
				
				if("1".equals(type))
				{
					try {
						
						JSONObject obj = new JSONObject(str);
						JSONArray  arr = obj.getJSONArray("data");
						
						// An empty result only toasts, leaving any earlier list and names in
						// place.
						if(arr!=null&&arr.length()>0){
							
							List<String> infoList = new ArrayList<String>();
							// Replaced rather than appended to, so repeat queries do not duplicate
							// rooms; its order sets both the list rows and the grid rows.
							classRoomNameList=new ArrayList<>();
							
							for(int j=0;j<arr.length();j++){
							    JSONObject jsonobj = arr.getJSONObject(j);


							    classRoomNameList.add(jsonobj.getString("classroom_name"));
							    infoList.add(jsonobj.getString("classroom_no"));
							    infoList.add(jsonobj.getString("classroom_name"));

							    classAdapter = new ClassAdapter(JiaoShiActivity.this, classRoomNameList);
							    mListView.setAdapter(classAdapter);
							    
							    }
						
						}
						else {
							
							Toast.makeText(JiaoShiActivity.this.context, "没有查询到匹配的教室数据!", Toast.LENGTH_SHORT).show();
						}
						
						
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(JiaoShiActivity.this.context, "教室数据处理异常!", Toast.LENGTH_SHORT).show();
							return;
						}
				}
			}
			
		});

	}

	private class MyListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Only ACTION_DOWN opens the picker, and returning true consumes the whole gesture so
			// a tap gives one dialog.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				final DatePickerDialog datePicker = new DatePickerDialog(JiaoShiActivity.this, 0,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
								// The month is 0-based, hence the +1. Parts are
								// zero-padded like getDate(), as teachQuery's use_date is this text.
								String dateInfo = String.format("%d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
								inputdate.setText(dateInfo);
								// teachQuery runs first, so it draws against the names left by the
								// earlier regionQuery call.
								teachQuery();
								regionQuery();
							}
						}, Integer.parseInt(getDate().split("-")[0]), Integer.parseInt(getDate().split("-")[1]) - 1,
						Integer.parseInt(getDate().split("-")[2]));
				datePicker.show();
			}
			return true;
		}
	}
	
	/**
	 * Reads classRoomNameList and classRoominfo directly; teachQuery only sets it once both are
	 * non-null.
	 */
	public class MyGridviewAdapter extends BaseAdapter{

		LayoutInflater inflater = LayoutInflater.from(JiaoShiActivity.this);
		int i;
	    
		@Override
		public int getCount() {
			// Ten cells per room, laid out room by room in list order.
			return classRoomNameList.size()*10;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each cell is inflated fresh rather than reusing convertView, so no cell keeps an
			// earlier orange background.
			View view = inflater.inflate(R.layout.jiaoshi_gridview_item, null);
			TextView tv = (TextView)view.findViewById(R.id.jiaoshi_gridview_tv);

			Log.d("查询的position", String.valueOf(position));

			// Maps the cell to a period: (position+1)%10 gives 1 to 9, with 0 becoming 10, e.g.
			// position 9 is period 10 of room 0 and position 10 is period 1 of room 1; position/10
			// picks the room.
			int postion = (position+1)%10;
			if(postion==0)
				
				postion = 10;
			// Periods marked "1" turn orange; other cells keep the layout's default look.
			if(classRoominfo.get(classRoomNameList.get(position/10)).get(postion).equals("1")){
				
				tv.setBackgroundColor(Color.parseColor("#ff9800"));
			}

			return view;
		}
		
	}
}

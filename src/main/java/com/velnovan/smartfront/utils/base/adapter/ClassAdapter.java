/*
 * Shows the strings one per row in the platform's single-text-line item layout.
 */
package com.velnovan.smartfront.utils.base.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * 教室名称列表, 每个名称一行
 */
public class ClassAdapter extends ArrayAdapter<String> {

	public ClassAdapter(Context context, List<String> names) {
		super(context, android.R.layout.simple_list_item_1, names);
	}
}

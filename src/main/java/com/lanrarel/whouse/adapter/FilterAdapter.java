/*
 * Passes context, row layout and items straight to ArrayAdapter, so display and filtering are
 * ArrayAdapter's own.
 */
package com.lanrarel.whouse.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * 输入框的联想列表：行布局是一个 TextView，按输入的开头过滤
 */
public class FilterAdapter<T> extends ArrayAdapter<T> {

	public FilterAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, objects);
	}
}

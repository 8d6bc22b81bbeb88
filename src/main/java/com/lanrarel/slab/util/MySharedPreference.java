package com.lanrarel.slab.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 本地存储：保存账号、仓库等字符串及字符串数组
 */
public class MySharedPreference {
	private SharedPreferences sp;

	public MySharedPreference(Context context) {
		sp = context.getSharedPreferences("whouse", Context.MODE_PRIVATE);
	}

	public void save(String key, String value) {
		sp.edit().putString(key, value).commit();
	}

	/** An unsaved key reads back as "". */
	public String find(String key) {
		return sp.getString(key, "");
	}

	/** The array is kept as a JSON array; null removes it. */
	public void set(String key, String[] values) {
		if (values == null) {
			sp.edit().remove(key).commit();
			return;
		}
		JSONArray array = new JSONArray();
		for (String v : values) {
			array.put(v);
		}
		sp.edit().putString(key, array.toString()).commit();
	}

	/** An array that was never set, or was set as null, reads back empty. */
	public String[] get(String key) {
		try {
			JSONArray array = new JSONArray(sp.getString(key, "[]"));
			String[] values = new String[array.length()];
			for (int i = 0; i < values.length; i++) {
				values[i] = array.getString(i);
			}
			return values;
		} catch (JSONException e) {
			return new String[0];
		}
	}
}

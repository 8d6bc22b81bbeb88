/*
 * A plain ProgressDialog; the private constructor means instances come only from createDialog,
 * which passes the context through.
 */
package com.lanrarel.whouse.custom;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 等待网络结果时的进度框
 */
public class MyProgressDialog extends ProgressDialog {

	private MyProgressDialog(Context context) {
		super(context);
	}

	public static MyProgressDialog createDialog(Context context) {
		return new MyProgressDialog(context);
	}
}

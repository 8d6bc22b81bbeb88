/*
 * Dialog built from R.layout.dialog2 with the message in its title view; callers attach their own
 * click listeners to buttons b1 and b2, and a click does not dismiss the dialog by itself.
 */
package com.lanrarel.whouse.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lanrarel.whouse.R;

/**
 * 带“确定”“取消”两个按钮的提示框
 */
public class CustomDialog2 extends Dialog {

	public CustomDialog2(Context context, String message) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog2);
		((TextView) findViewById(R.id.title)).setText(message);
	}

	public void setOnPositiveListener(View.OnClickListener listener) {
		findViewById(R.id.b1).setOnClickListener(listener);
	}

	public void setOnNegativeListener(View.OnClickListener listener) {
		findViewById(R.id.b2).setOnClickListener(listener);
	}
}

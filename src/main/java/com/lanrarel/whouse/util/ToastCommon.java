/*
 * Shows a toast centred vertically, using a custom layout with the message in white.
 * createToastConfig creates one shared instance on first use.
 */
package com.lanrarel.whouse.util;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrarel.whouse.R;

public class ToastCommon {
	private ToastCommon(){
		
	}
	private static ToastCommon toastCommon;
	
	private Toast toast;
	public static ToastCommon createToastConfig(){
		if(toastCommon==null){
			toastCommon =new ToastCommon();
		}
		return toastCommon;
	}
	public void ToastShow(Context c,ViewGroup viewg,String str){
		// With a non-null viewg, inflate attaches the layout to viewg and returns viewg itself, so
		// textView1 is looked up inside it.
		View view =LayoutInflater.from(c).inflate(R.layout.toast_xmll, viewg);
		TextView tv =(TextView) view.findViewById(R.id.textView1);
		tv.setText(str);
		tv.setTextColor(Color.WHITE);
		
		// Each call builds a new Toast and replaces the stored one.
		toast =new Toast(c);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(2000);
		toast.setView(view);
		toast.show();
	}
}

/*
 * A TextView that adds nothing; its only constructor is the one layout inflation calls.
 */
package com.lanrarel.whouse.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ExtendedTextView extends TextView {

	public ExtendedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

package com.norlevex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button whose typeface comes from its font attribute.
 */
public class CustomFontButton extends Button {

	public CustomFontButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		FontManager.applyFontFromAttribute(this, attrs);
	}
}

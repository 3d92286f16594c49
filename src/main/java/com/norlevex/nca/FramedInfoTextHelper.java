/*
 * Wraps a framed info block of a background frame, an inner text frame, a logo and a text view,
 * all found once in the constructor. Each setter returns this so calls can be chained, and
 * setImportant switches the inner frame's background and the logo together between the important
 * and guide looks.
 */
package com.norlevex.nca;

import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class FramedInfoTextHelper {

	View frame;
	View textFrame;
	ImageView logo;
	TextView info;
	boolean important;
	
	public FramedInfoTextHelper(View frame) {
		this.frame = frame;
	    this.textFrame = frame.findViewById(R.id.guideTextFrame);
	    this.logo = frame.findViewById(R.id.guideTextLogo);
		this.info = frame.findViewById(R.id.guideText);
	}
	
	public FramedInfoTextHelper setImportant(boolean important) {
		this.important = important;
		if (important) {
			this.textFrame.setBackgroundResource(R.drawable.orange_box);
			this.logo.setImageResource(R.drawable.important);
		} else {
			this.textFrame.setBackgroundResource(R.drawable.teel_box);
			this.logo.setImageResource(R.drawable.guide);			
		}
		return this;
	}

	public FramedInfoTextHelper setBackgroundResource(int resourceId) {
		this.frame.setBackgroundResource(resourceId);
		return this;
	}
	
	public FramedInfoTextHelper setMessage(int resourceId) {
		this.info.setText(resourceId);
		return this;
	}
	
	public FramedInfoTextHelper setMessage(Spanned text) {
		this.info.setText(text);
		return this;
	}
}

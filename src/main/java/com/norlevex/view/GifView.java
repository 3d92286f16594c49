/*
 * Loads the drawable named by the gif attribute and starts it when it can animate;
 * stopGifAnimation stops whichever animatable drawable is shown at that time.
 */
package com.norlevex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.norlevex.nca.R;

/**
 * Shows the drawable named by its gif attribute; an animated one runs until stopGifAnimation.
 */
public class GifView extends ImageView {

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GifView);
		// 0 is returned when the attribute is absent, and then no image is set.
		int gif = a.getResourceId(R.styleable.GifView_gif, 0);
		a.recycle();
		if (gif != 0) {
			setImageResource(gif);
			Drawable drawable = getDrawable();
			if (drawable instanceof Animatable) {
				((Animatable) drawable).start();
			}
		}
	}

	public void stopGifAnimation() {
		Drawable drawable = getDrawable();
		if (drawable instanceof Animatable) {
			((Animatable) drawable).stop();
		}
	}
}

/*
 * Shows an icon button in the bundled font with a transparent background. Pressing turns the text
 * dark gray, and release restores the stored color with a half-second fade.
 */
package jp.cyletix.res;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;

import jp.cyletix.webapp.R;

public class FontButton extends Button implements View.OnTouchListener{

	int originalTextColor = Color.WHITE;

	public FontButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOnTouchListener(this);
		setTypeface(FontUtility.getTypefaceFromRaw(context, R.raw.fontdefault));
		setBackgroundColor(Color.TRANSPARENT);
		// Applies white through super so any text color set in XML is replaced; later setTextColor
		// calls change the color that release restores.
		super.setTextColor(originalTextColor);
		setPadding(10, 10, 10, 10);
	}
	
	@Override
	public void setTextColor(int color) {
		super.setTextColor(color);
		originalTextColor = color;
	}
	
	public void setText(char CharCode) {
		super.setText(FontUtility.getIconText(CharCode));
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {

		switch (e.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			super.setTextColor(Color.DKGRAY);
			break;

		case MotionEvent.ACTION_CANCEL:
			super.setTextColor(originalTextColor);
			break;

		case MotionEvent.ACTION_UP:
			if (getVisibility() != VISIBLE) return false;
			AlphaAnimation fadein = new AlphaAnimation(0.2f, 1.0f);
			fadein.setDuration(500);
			startAnimation(fadein);
			super.setTextColor(originalTextColor);

			break;
		}
		// Returning false keeps the event unconsumed so click listeners still fire.
		return false;
	}

}

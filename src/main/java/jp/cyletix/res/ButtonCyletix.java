/*
 * Shows a button in a bundled font and tints its text while pressed. A touch listener switches to
 * the highlight color on press and restores the normal color on release or cancel, with a short
 * fade on release. The font is loaded once and kept in a static cache shared by all instances.
 */
package jp.cyletix.res;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;

import jp.cyletix.webapp.R;

public class ButtonCyletix extends Button implements View.OnTouchListener{

	private static final String NAME = "font-default";
	private static LruCache<String, Typeface> sTypefaceCache = new LruCache<String, Typeface>(12);

	int originalTextColor = Color.WHITE;
	int highlightTextColor = Color.WHITE;
    private Context mContext;

	public ButtonCyletix(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        mContext = context;
		init();
	}
	
	public ButtonCyletix(Context context) {
		super(context);
        mContext = context;
		init();
	}
	
	public ButtonCyletix(Context context, AttributeSet attrs) {
		super(context, attrs);
        mContext = context;
		// Only the XML constructor reads colors: the text color and hint color become the normal
		// and pressed colors, while the other constructors keep white for both.
		originalTextColor = getCurrentTextColor();
		highlightTextColor = getCurrentHintTextColor();

		init();
	}

	@Override
	public void setTextColor(int color) {
		// Recording the color here lets a release restore the latest color. onTouch calls
		// super.setTextColor so its temporary tint does not overwrite it.
		super.setTextColor(color);
		originalTextColor = color;
	}

	public void init() {
		Typeface typeface = sTypefaceCache.get(NAME);

		setOnTouchListener(this);

		if(typeface == null) {
			typeface = FontUtility.getTypefaceFromRaw(mContext, R.raw.fontdefault);
			sTypefaceCache.put(NAME, typeface);
		}

		setTypeface(typeface);
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {

		// The mask strips pointer-index bits so multi-touch variants match these cases.
		switch (e.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			super.setTextColor(highlightTextColor);
			break;

		case MotionEvent.ACTION_CANCEL:
			super.setTextColor(originalTextColor);
			break;

		case MotionEvent.ACTION_UP:
			// An invisible button returns before the fade and keeps whatever color it has.
			if (getVisibility() != VISIBLE) return false;
			AlphaAnimation fadein = new AlphaAnimation(0.2f, 1.0f);
			fadein.setDuration(100);
			startAnimation(fadein);
			super.setTextColor(originalTextColor);

			break;
		}
		// Returning false leaves the event unconsumed, so normal click handling still runs.
		return false;
	}

}

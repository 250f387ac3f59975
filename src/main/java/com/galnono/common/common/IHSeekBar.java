/*
 * Seek bar that records whether a finger is currently down on it, exposed through isTouching.
 */
package com.galnono.common.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class IHSeekBar extends SeekBar {

	private boolean touching = false;
	
	public IHSeekBar(Context context) {super(context); }
	public IHSeekBar(Context context, AttributeSet attrs) { super(context, attrs); }
	public IHSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// getAction is not masked, so multi-touch pointer actions fall to default and leave the
		// flag unchanged; every event still reaches SeekBar.
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touching = true;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			touching = false;
			break;
		default: break;
		}
		return super.onTouchEvent(event);
	}
	
	public boolean isTouching() {
		return touching;
	}
	
}

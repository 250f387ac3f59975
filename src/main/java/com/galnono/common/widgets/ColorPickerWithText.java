package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.larswerkman.holocolorpicker.ColorPicker;

public class ColorPickerWithText extends ColorPicker {

	private Paint textPaint;
	private String textToDraw;
	private float mTextBaseline;

	public ColorPickerWithText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ColorPickerWithText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ColorPickerWithText(Context context) {
		super(context);
	}
	
	@Override
	protected void init(AttributeSet attrs, int defStyle) {
		super.init(attrs, defStyle);
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		textPaint.setColor(Color.BLACK);
		textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		textPaint.setTextAlign(Paint.Align.LEFT);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (textToDraw != null) {
			// Size must be set before the baseline is computed, because adjustTextScale measures
			// with the new size.
			adjustTextSize(textToDraw);
			adjustTextScale(textToDraw);
			// The x coordinate centres the text horizontally. The y coordinate is the centre plus
			// twice the baseline offset.
			canvas.drawText(textToDraw, 
					mCenterRectangle.centerX() - textPaint.measureText(textToDraw) / 2, 
					(mCenterRectangle.centerY() + mTextBaseline * 2), 
					textPaint);
		}
	}
	
	// Scales the text size so that its height fills 70% of the center rectangle
	private void adjustTextSize(String text) {
		// The text is measured at a reference size of 100, then scaled linearly. For a centre
		// height of 200 and a bounds height of 50, the size is 200 * 0.7 / 50 * 100 = 280.
		textPaint.setTextSize(100);
        textPaint.setTextScaleX(1);
        Rect reusableBounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), reusableBounds);
        int bHeight = reusableBounds.bottom - reusableBounds.top;
        float textSize = (mCenterRectangle.height() * 0.7f) / bHeight * 100;
        textPaint.setTextSize(textSize);
	}
	
	private void adjustTextScale(String text) {
		textPaint.setTextScaleX(1);
        Rect reusableBounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), reusableBounds);
        int bHeight = reusableBounds.bottom - reusableBounds.top;
        
        mTextBaseline = reusableBounds.bottom + (mCenterRectangle.height() - bHeight) / 2;
	}
	
	/**
	 * Null hides the text. The view is not invalidated here, so the change shows on the next draw.
	 */
	public void setTextToDraw(String text) {
		this.textToDraw = text;
	}

}

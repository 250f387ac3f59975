/*
 * A HoloColorPicker ColorPicker that also draws a string inside the picker's centre circle, sized
 * from that circle's height. The library keeps the circle bounds and its drag flags private, so
 * they are read by reflection, with fallbacks if the lookup fails. onDraw lets the library paint
 * first, then recomputes the text size and baseline every frame for the current text.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.larswerkman.holocolorpicker.ColorPicker;

public class ColorPickerWithText extends ColorPicker {

	private Paint textPaint;
	private String textToDraw;
	private float mTextBaseline;

	public ColorPickerWithText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	public ColorPickerWithText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public ColorPickerWithText(Context context) {
		super(context);
		init(null, 0);
	}
	
	// The library's own init is private: this one runs after its constructor.
	protected void init(AttributeSet attrs, int defStyle) {
		// The paint is built here because each constructor calls init only after the library's
		// constructor has finished.
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		textPaint.setColor(Color.BLACK);
		textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		textPaint.setTextAlign(Paint.Align.LEFT);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		RectF mCenterRectangle = centerRect();
		if (textToDraw != null) {
			adjustTextSize(textToDraw);
			adjustTextScale(textToDraw);
			// x centres the measured width on the circle; y is centreY plus twice the baseline
			// offset.
			canvas.drawText(textToDraw, 
					mCenterRectangle.centerX() - textPaint.measureText(textToDraw) / 2, 
					(mCenterRectangle.centerY() + mTextBaseline * 2), 
					textPaint);
		}
	}
	
	// Scales the text size so that its height fills 70% of the center rectangle
	private void adjustTextSize(String text) {
		RectF mCenterRectangle = centerRect();
		// Text is measured at size 100, then scaled linearly: a 200 px circle and a 70 px bound
		// height give 200*0.7/70*100 = 200.
		textPaint.setTextSize(100);
        textPaint.setTextScaleX(1);
        Rect reusableBounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), reusableBounds);
        int bHeight = reusableBounds.bottom - reusableBounds.top;
        float textSize = (mCenterRectangle.height() * 0.7f) / bHeight * 100;
        textPaint.setTextSize(textSize);
	}
	
	private void adjustTextScale(String text) {
		RectF mCenterRectangle = centerRect();
		textPaint.setTextScaleX(1);
        Rect reusableBounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), reusableBounds);
        int bHeight = reusableBounds.bottom - reusableBounds.top;
        
        // The offset adds the text's bottom bound to half of the circle height left over after the
        // text height.
        mTextBaseline = reusableBounds.bottom + (mCenterRectangle.height() - bHeight) / 2;
	}
	
	public void setTextToDraw(String text) {
		this.textToDraw = text;
	}


	/** The bounds of the picker's centre circle, which the library keeps private. */
	private RectF centerRect() {
		// If the reflective read fails, an empty RectF is used, which sizes the text to 0 instead
		// of throwing.
		return (RectF) privateField(ColorPicker.class, "mCenterRectangle", this, new RectF());
	}

	/**
	 * Whether the user is moving the pointer of a HoloColorPicker ColorPicker or bar now (the
	 * library tracks it in a private flag).
	 */
	public static boolean isUserDragging(View pickerOrBar) {
		// The picker keeps its drag flag under mUserIsMovingPointer, and the bars under
		// mIsMovingPointer; a missing field reads as false.
		String name = (pickerOrBar instanceof ColorPicker) ? "mUserIsMovingPointer" : "mIsMovingPointer";
		return (Boolean) privateField(pickerOrBar.getClass(), name, pickerOrBar, Boolean.FALSE);
	}

	private static Object privateField(Class<?> cls, String name, Object obj, Object fallback) {
		// Walks up the superclass chain because a subclass such as this one does not redeclare the
		// field; any error other than a missing field returns the fallback at once.
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(obj);
			} catch (NoSuchFieldException e) {
				// Declared higher up
			} catch (Exception e) {
				return fallback;
			}
		}
		return fallback;
	}
}

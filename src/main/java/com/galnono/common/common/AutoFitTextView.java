/*
 * Text view that scales its font to the largest pixel size between minTextSize and maxTextSize at
 * which the text still fits the dimensions its parent fixes exactly. onMeasure records the
 * parent's specs and which dimensions are exact. autoFit then binary-searches a size by
 * remeasuring unconstrained, caches the result, and remeasures with the recorded specs. Text and
 * size changes also trigger a refit.
 */
package com.galnono.common.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class AutoFitTextView extends TextView {
	
	private enum FitMode { Width, Height, Both, None };

	private int minTextSize = 1;
	private int maxTextSize = 1000;
	private boolean autoSizing;
	private int widthSpec;
	private int heightSpec;
	private FitMode fitMode = FitMode.None;
	/**
	 * Keyed on width, height and text, so only a change in one of these forces a new search;
	 * cleared whenever either size bound changes.
	 */
	private HashMap<CacheKey<Integer, Integer, String>, Float> sizeCache = null;
	private final String wordJoiner = "\u2060";
	
	public AutoFitTextView(Context context) {
		super(context);
		sizeCache = new LinkedHashMap<CacheKey<Integer, Integer, String>, Float>();
	}
	
	public AutoFitTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AutoFitTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		sizeCache = new LinkedHashMap<CacheKey<Integer, Integer, String>, Float>();
		
		TypedArray styledAttrs = context.obtainStyledAttributes(
			attrs, AppResources.styleable.AutoFitTextView,
			defStyle, 0);
		maxTextSize = styledAttrs.getDimensionPixelSize(
			AppResources.styleable.AutoFitTextView_maxTextSize, maxTextSize);
		minTextSize = styledAttrs.getDimensionPixelSize(
			AppResources.styleable.AutoFitTextView_minTextSize, minTextSize);
		styledAttrs.recycle();
	}

	private void autoFit() {
		// Does nothing before the view has a nonzero size, or when neither dimension is fixed
		// exactly.
		if (getWidth() > 0 && getHeight() > 0 && fitMode != FitMode.None) {
			Float cacheResult = null;
			int w = getWidth();
			int h = getHeight();
			String text = getText().toString();
			
			try {
				cacheResult = sizeCache.get(CacheKey.of(w, h, text));
			} catch (Exception e) {
				IHUtils.logWarningWithThrowable("IH_AutoFitTextView", "Could not get cached status", e);
			}
			
			autoSizing = true;
			float size = minTextSize;
			
			if (cacheResult == null) {
				
				float low = minTextSize;
				float high = maxTextSize;
				float precision = getTextSize();
				precision = .5f;
				// high always holds a size that overflows and low one that fits, until they are
				// within half a pixel; from 1 to 1000 this takes 11 measurements, since 999 / 2^11
				// is under 0.5.
				while ((high - low) > precision) {
					size = (high + low) / 2.0f;
					if (fitsWithin(size, w, h))
						high = size;
					else
						low = size;
				}
				// low is the last size that fit, or minTextSize if none did.
				size = low;
				sizeCache.put(CacheKey.of(w, h, text), size);
			}
			else
				size = cacheResult;
			
			if (size != getTextSize()) {
				setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			}
			// The probing left the view measured unconstrained, so it is measured again with the
			// parent's recorded specs.
			measure(widthSpec, heightSpec);
			autoSizing = false;
		}
	}
	
	// true when the text at this size reaches or exceeds the available space
	private boolean fitsWithin(float size, int w, int h) {
		boolean res = true;
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		// Specs of 0 are UNSPECIFIED, so the text reports its natural size at this font size.
		measure(0, 0);
		
		if (fitMode == FitMode.Both)
			res = (getMeasuredWidth() >= w) || (getMeasuredHeight() >= h);
		else if (fitMode == FitMode.Width)
			res = (getMeasuredWidth() >= w);
		else
			res = (getMeasuredHeight() >= h);
		
		return res;
	}
	
	private FitMode fitModeFromSpecs(int widthSpec, int heightSpec) {
		int wMode = View.MeasureSpec.getMode(widthSpec);
		int hMode = View.MeasureSpec.getMode(heightSpec);
		
		FitMode res;
		if (wMode == View.MeasureSpec.EXACTLY && hMode == View.MeasureSpec.EXACTLY) {
			res = FitMode.Both;
		}
		else if (wMode == View.MeasureSpec.EXACTLY) {
			res = FitMode.Width;
		}
		else if (hMode == View.MeasureSpec.EXACTLY) {
			res = FitMode.Height;
		}
		else {
			res = FitMode.None;
		}
		return res;
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);
		// Skips recording and refitting while autoFit itself drives the measure calls.
		if (!autoSizing) {
			this.widthSpec = widthSpec;
			this.heightSpec = heightSpec;
			fitMode = fitModeFromSpecs(widthSpec, heightSpec);
			autoFit();
		}
	}

	@Override
	protected int getSuggestedMinimumWidth() {
		Drawable bg = getBackground();
		// The background is hidden while asking, so its drawable's minimum size does not raise the
		// view's minimum.
		setBackground(null);
		int res = super.getSuggestedMinimumWidth();
		setBackground(bg);
		return res;
	}

	@Override
	protected int getSuggestedMinimumHeight() {
		Drawable bg = getBackground();
		setBackground(null);
		int res = super.getSuggestedMinimumHeight();
		setBackground(bg);
        return res;
    }

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void setBackground(Drawable background) {
		if (android.os.Build.VERSION.SDK_INT > 16) {
			super.setBackground(background);
		} else {
			setBackgroundDrawable(background);
		}
	}
	
	@Override
	public void setText(CharSequence text, BufferType type) {
		if (Build.VERSION.SDK_INT <= 15) {
			// On API 15 and below the text is wrapped in word-joiner characters, which then appear
			// in getText and in the cache key.
			super.setText(wordJoiner + text.toString() + wordJoiner, type);
		} else {
			super.setText(text, type);
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before,
			int after) {
		autoFit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w != oldw || h != oldh) {
			autoFit();
		}
	}
	
	public int getMinTextSize() {
		return minTextSize;
	}
	
	public void setMinTextSize(int minTextSize) {
		this.minTextSize = minTextSize;
		sizeCache.clear();
		autoFit();
	}
	
	public int getMaxTextSize() {
		return maxTextSize;
	}
	
	public void setMaxTextSize(int maxTextSize) {
		this.maxTextSize = maxTextSize;
		sizeCache.clear();
		autoFit();
	}
	
}

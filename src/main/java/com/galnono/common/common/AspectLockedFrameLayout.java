/*
 * Frame layout that sizes itself to the largest box of a fixed width-to-height ratio that fits the
 * space its parent offers. The ratio is an explicit value from setAspectRatio or, while that is
 * unset, the current width over height of a source view. With neither, measuring falls back to
 * plain FrameLayout behaviour.
 */
package com.galnono.common.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class AspectLockedFrameLayout extends FrameLayout {
    
    private double aspectRatio = 0;
    private View aspectRatioSource = null;

    public AspectLockedFrameLayout(Context context) {
        super(context);
    }
    
    public AspectLockedFrameLayout (Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        
        // An explicit ratio wins; the source view is consulted only once it has a nonzero height,
        // which avoids dividing by zero before that view is laid out.
        double aspect = aspectRatio;
        if (aspect == 0 && aspectRatioSource != null && aspectRatioSource.getHeight() > 0)
            aspect = (double)aspectRatioSource.getWidth() / aspectRatioSource.getHeight();
        
        if (aspect == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else {
            
            int maxWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            int maxHeight = View.MeasureSpec.getSize(heightMeasureSpec);
            // no size given in either dimension: nothing to fit the aspect ratio into
            if (maxWidth == 0 && maxHeight == 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else {
                
                // find largest size that matches the aspect ratio and fits
                int horizontalPadding = getPaddingLeft() + getPaddingRight();
                int verticalPadding = getPaddingTop() + getPaddingBottom();
                maxWidth -= horizontalPadding;
                maxHeight -= verticalPadding;
                
                int measuredWidth = maxWidth;
                int measuredHeight = maxHeight;
                // only when both dimensions are specified
                if (measuredHeight > 0 && measuredWidth > measuredHeight * aspect) {
                    measuredWidth = (int)(measuredHeight * aspect + 0.5);
                }
                else {
                    measuredHeight = (int)(measuredWidth / aspect + 0.5);
                }
                
                // Padding was removed before fitting so the ratio applies to the content area, and
                // it is added back for the final exact size.
                measuredWidth += horizontalPadding;
                measuredHeight += verticalPadding;
                    
                super.onMeasure(
                    View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.EXACTLY));
                
            }
            
        }
        
    }
    
    public void setAspectRatioSource(View source) {
        aspectRatioSource = source;
    }
    
    public void setAspectRatio(double ratio) {
        if (ratio <= 0) {
            throw new IllegalArgumentException("aspect ratio must be positive");
        }
        // Layout is requested only on an actual change; setAspectRatioSource requests none, so a
        // new source takes effect at the next measure pass.
        if (aspectRatio != ratio) {
            aspectRatio = ratio;
            requestLayout();
        }
    }
    
}

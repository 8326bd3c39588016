package com.pritarex.canarybirdsounds;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The Class MaxTextureSizeLinearLayout. Use this as parent layout for view which needs the max texture size
 * for gone, invisible or off screen views this method wont work because we need onDraw to be triggered.
 * 
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Drawing is switched on so that onDraw runs and the canvas limits can be read.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}
	
	@Override  
	public void onDraw(Canvas canvas) {
	    super.onDraw(canvas);
	    // The limit getters need API 14, and only hardware-accelerated canvases update
	    // BitmapLimits.
	    if( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && (canvas.isHardwareAccelerated()) ) {
	    	BitmapLimits.maxWidth = canvas.getMaximumBitmapWidth();
	    	BitmapLimits.maxHeight = canvas.getMaximumBitmapHeight();
	    }
	    // After one draw pass, drawing is switched off again, so the limits are read only once.
	    setWillNotDraw(true);
	}
}

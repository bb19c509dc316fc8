/*
 * Text view that draws its own text in ADCfg colors, clipped to ADCfg.textSize in height. Text
 * wider than the view minus 16 px scrolls right to left and redraws every frame; shorter text is
 * centered.
 */
package com.valronor.adsdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyMarqueeTextView extends TextView {
	
	private Paint paint = null;
	private String text;
	private float scrollX = 100;
	private float baselineY = 0;
	private float textWidth = 0;

	public MyMarqueeTextView(Context context) {
		super(context);
		initView();
	}

	public MyMarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public MyMarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * Text and width are cached here, so onDraw keeps drawing the text the view had when it was
	 * created.
	 */
	public void initView() {
		paint = new Paint();
		paint.setColor(ADCfg.textColor);
		paint.setTextSize(ADCfg.textSize - 15);
		text = getText().toString();
		textWidth = paint.measureText(text);
		baselineY = ADCfg.textSize - 15 + 5;
	}

	@Override
	public void onDraw(Canvas canvas) {
		int w = canvas.getWidth();
		
		canvas.clipRect(0, 0, w, ADCfg.textSize);
		
		if (textWidth > (w-16)) {
			canvas.drawColor(ADCfg.backgroundColor);
			canvas.drawText(text, w - scrollX, baselineY, paint);
			// x is w minus scrollX, so the text moves 0.8 px left per frame and wraps back to the
			// right edge once scrollX passes textWidth + w + 10.
			scrollX = (float) (scrollX + 0.8);
			if (scrollX > (textWidth + w + 10)) {
				scrollX = 0;
			}
			// Requesting another draw right away keeps the scroll moving.
			this.invalidate();
		} else {
			canvas.drawColor(ADCfg.backgroundColor);
			canvas.drawText(text, (w - textWidth) / 2, baselineY, paint);
		}

	}
}

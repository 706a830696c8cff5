package com.almetix.iapprevision_iwebrevision;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;

/**
 * Draws a text signature as a bitmap.
 */
class TextBitmapBuilder {
	private static final TextBitmapBuilder instance = new TextBitmapBuilder();

	static TextBitmapBuilder getInstance() {
		return instance;
	}

	/**
	 * The text in a width x height band; with drawExtra, each line of extra (signer, time) follows
	 * in its own band, drawn as webRevisionInnerUtil's time settings say.
	 */
	Bitmap build(String text, int width, int height, int color, int textSize, Align align,
			String extra, boolean drawExtra) {
		String[] lines = drawExtra ? extra.split("\r\n") : new String[0];
		int bandHeight = webRevisionInnerUtil.timeTextSpace + webRevisionInnerUtil.timeTextHeight;
		Bitmap bitmap = Bitmap.createBitmap(Math.max(width, drawExtra ? webRevisionInnerUtil.timeTextWidth : 0),
				height + lines.length * bandHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawLine(canvas, text, 0, width, height, color, textSize, align);
		for (int i = 0; i < lines.length; i++) {
			drawLine(canvas, lines[i], height + i * bandHeight + webRevisionInnerUtil.timeTextSpace,
					webRevisionInnerUtil.timeTextWidth, webRevisionInnerUtil.timeTextHeight,
					webRevisionInnerUtil.timeTextColor, webRevisionInnerUtil.timeTextSize,
					webRevisionInnerUtil.timeAlign);
		}
		return bitmap;
	}

	/** Draws the text centred vertically in the band that starts at top. */
	private static void drawLine(Canvas canvas, String text, int top, int width, int height,
			int color, int textSize, Align align) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setTextSize(textSize);
		paint.setTextAlign(align);
		float x = align == Align.LEFT ? 0 : align == Align.CENTER ? width / 2f : width;
		Paint.FontMetrics metrics = paint.getFontMetrics();
		canvas.drawText(text, x, top + (height - metrics.top - metrics.bottom) / 2f, paint);
	}
}

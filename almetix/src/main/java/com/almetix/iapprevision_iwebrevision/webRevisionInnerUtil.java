package com.almetix.iapprevision_iwebrevision;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint.Align;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

class webRevisionInnerUtil {
	/** How the signer and time lines of a text signature are drawn; see setTimeTextInfo. */
	static int timeTextWidth = 300, timeTextHeight = 20, timeTextSpace = 5, timeTextSize = 15;
	static int timeTextColor = Color.BLACK;
	static Align timeAlign = Align.LEFT;

	static void setTimeTextInfo(int width, int height, int space, int textSize, int textColor, Align align) {
		timeTextWidth = width;
		timeTextHeight = height;
		timeTextSpace = space;
		timeTextSize = textSize;
		timeTextColor = textColor;
		timeAlign = align;
	}

	/** The value's lines, split at separator, that have at least count comma-separated parts. */
	static List<String> splitValue(String value, int count, String separator) {
		List<String> lines = new ArrayList<String>();
		for (String line : value.split(Pattern.quote(separator))) {
			if (line.split(",").length >= count) {
				lines.add(line);
			}
		}
		return lines;
	}

	/** "left,right,top,bottom," of the bitmap's drawn pixels, right and bottom exclusive. */
	static String getValidPosition(Bitmap bitmap) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		int left = w, right = 0, top = h, bottom = 0;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (Color.alpha(pixels[y * w + x]) != 0) {
					left = Math.min(left, x);
					right = Math.max(right, x + 1);
					top = Math.min(top, y);
					bottom = Math.max(bottom, y + 1);
				}
			}
		}
		if (right == 0) {
			left = top = 0;
		}
		return left + "," + right + "," + top + "," + bottom + ",";
	}

	/** The position holding both; first may be null or empty. */
	static String mergePosition(String first, String second) {
		if (first == null || first.isEmpty()) {
			return second;
		}
		String[] a = first.split(","), b = second.split(",");
		return Math.min(Integer.parseInt(a[0]), Integer.parseInt(b[0])) + ","
				+ Math.max(Integer.parseInt(a[1]), Integer.parseInt(b[1])) + ","
				+ Math.min(Integer.parseInt(a[2]), Integer.parseInt(b[2])) + ","
				+ Math.max(Integer.parseInt(a[3]), Integer.parseInt(b[3])) + ",";
	}

	/** The bitmap as PNG, in standard Base64. */
	static String encodeBitmap(Bitmap bitmap) {
		ByteArrayOutputStream bStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bStream);
		return Base64Codec.encode(bStream.toByteArray(), "ISO8859-1", Base64Codec.STANDARD);
	}
}

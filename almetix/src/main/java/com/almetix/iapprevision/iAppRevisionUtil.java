package com.almetix.iapprevision;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class iAppRevisionUtil {

	/** The two images joined: second below first when vertical, else to its right. */
	public static Bitmap spliceBitmap(Bitmap first, Bitmap second, boolean vertical) {
		Bitmap spliced = Bitmap.createBitmap(
				vertical ? Math.max(first.getWidth(), second.getWidth()) : first.getWidth() + second.getWidth(),
				vertical ? first.getHeight() + second.getHeight() : Math.max(first.getHeight(), second.getHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(spliced);
		canvas.drawBitmap(first, 0, 0, null);
		canvas.drawBitmap(second, vertical ? 0 : first.getWidth(), vertical ? first.getHeight() : 0, null);
		return spliced;
	}

	public static Bitmap getBitmapFromFile(File file) {
		return BitmapFactory.decodeFile(file.getPath());
	}

	/** Draws the bitmap over the PNG at path, or writes it there when there is none. */
	public static void overlapBitmapToFile(String path, Bitmap bitmap) throws IOException {
		Bitmap below = BitmapFactory.decodeFile(path);
		if (below != null) {
			Bitmap layered = Bitmap.createBitmap(Math.max(below.getWidth(), bitmap.getWidth()),
					Math.max(below.getHeight(), bitmap.getHeight()), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(layered);
			canvas.drawBitmap(below, 0, 0, null);
			canvas.drawBitmap(bitmap, 0, 0, null);
			bitmap = layered;
		}
		saveBitmap2File(path, bitmap, Bitmap.CompressFormat.PNG, below != null);
	}

	/** Writes the bitmap to path; with recycle the bitmap is freed afterwards. */
	public static void saveBitmap2File(String path, Bitmap bitmap, Bitmap.CompressFormat format,
			boolean recycle) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		try {
			bitmap.compress(format, 100, out);
		} finally {
			out.close();
		}
		if (recycle) {
			bitmap.recycle();
		}
	}
}

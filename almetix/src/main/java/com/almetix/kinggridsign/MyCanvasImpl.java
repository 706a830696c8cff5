package com.almetix.kinggridsign;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * The view's offscreen bitmap: the stroker draws into it, and drawTo paints it onto the view.
 */
class MyCanvasImpl implements CanvasLite {
    private final Bitmap bitmap;
    private final Canvas canvas;

    MyCanvasImpl(int w, int h) {
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    @Override
    public void drawRect(float left, float top, float right, float bottom, Paint paint) {
        canvas.drawRect(left, top, right, bottom, paint);
    }

    @Override
    public void drawCircle(float cx, float cy, float radius, Paint paint) {
        canvas.drawCircle(cx, cy, radius, paint);
    }

    @Override
    public void drawBitmap(Bitmap bitmap, Rect rect, RectF dstRect, Paint paint) {
        canvas.drawBitmap(bitmap, rect, dstRect, paint);
    }

    /** Paints the bitmap with its top left corner at (width, height); the view passes 0, 0. */
    @Override
    public void drawTo(Canvas canvas, float width, float height) {
        canvas.drawBitmap(bitmap, width, height, null);
    }
}

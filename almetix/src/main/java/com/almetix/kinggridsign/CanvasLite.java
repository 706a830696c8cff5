/*
 * Minimal drawing interface for rectangles, circles and bitmaps, plus drawTo, which paints onto an
 * Android Canvas of the given width and height.
 */
package com.almetix.kinggridsign;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/*
    画布操作接口
 */
interface CanvasLite {
    //画矩形
    void drawRect(float left, float top, float right, float bottom, Paint paint);

    void drawCircle(float cx, float cy, float radius, Paint paint);

    //画图片
    void drawBitmap(Bitmap bitmap, Rect rect, RectF dstRect, Paint paint);
    //绘制到canvas
    void drawTo(Canvas canvas, float width, float height);
}

package com.almetix.kinggridsign;

/**
 * Where the view's strokes land on a PDF page: the view's and the page's sizes, the image and
 * page zooms, the page rotation (0, 90, 180 or 270), and whether the page is aligned on its
 * width. setVectorParam derives the scale.
 */
public class VectorInfo {
    private final float viewWidth, viewHeight, actWidth, actHeight, vector_imagezoom, zoomFactor;
    private final int rotate;
    private final boolean pageAlign_WIDTH;
    private float scale = 1f;

    public VectorInfo(float viewWidth, float viewHeight, float actWidth, float actHeight,
                      float vector_imagezoom, float zoomFactor, int rotate, boolean pageAlign_WIDTH) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.actWidth = actWidth;
        this.actHeight = actHeight;
        this.vector_imagezoom = vector_imagezoom;
        this.zoomFactor = zoomFactor;
        this.rotate = rotate;
        this.pageAlign_WIDTH = pageAlign_WIDTH;
    }

    public float getViewWidth() {
        return viewWidth;
    }

    public float getViewHeight() {
        return viewHeight;
    }

    public float getActWidth() {
        return actWidth;
    }

    public float getActHeight() {
        return actHeight;
    }

    public float getVector_imagezoom() {
        return vector_imagezoom;
    }

    public float getZoomFactor() {
        return zoomFactor;
    }

    public int getRotate() {
        return rotate;
    }

    public boolean isPageAlign_WIDTH() {
        return pageAlign_WIDTH;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }
}

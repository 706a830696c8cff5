package com.almetix.kinggridsign;

/**
 * One point of a stroke as it is written and recorded. Equality is identity: undo and erase
 * remove a stroke's own Point objects, never equal-looking ones of another stroke.
 */
public class Point {
    private float x, y, size, pressure, radius;
    private long time;
    private int tool, color, state, penType;

    public Point(float x, float y, float size, float pressure, long time, int tool, int color,
                 int state, int penType) {
        this.x = x;
        this.y = y;
        this.size = size;
        this.pressure = pressure;
        this.time = time;
        this.tool = tool;
        this.color = color;
        this.state = state;
        this.penType = penType;
    }

    public Point(Point point) {
        this(point.x, point.y, point.size, point.pressure, point.time, point.tool, point.color,
                point.state, point.penType);
        this.radius = point.radius;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getSize() {
        return size;
    }

    public float getPressure() {
        return pressure;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public long getTime() {
        return time;
    }

    public int getTool() {
        return tool;
    }

    public int getColor() {
        return color;
    }

    /** A MotionEvent action, or AlmeTixView.MY_ACTION_UP_STATE on a stroke's end marker. */
    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getPenType() {
        return penType;
    }
}

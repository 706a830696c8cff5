package com.almetix.kinggridsign;

/**
 * Draws and records the points that SpotFilter hands on. nomalAction is false only for a
 * stroke's end marker.
 */
interface Plotter {
    void plot(Point point, boolean nomalAction);
}

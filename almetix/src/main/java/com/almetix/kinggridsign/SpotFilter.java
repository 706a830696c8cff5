package com.almetix.kinggridsign;

import java.util.LinkedList;

/**
 * Smooths a stroke's incoming points over its last few samples before they reach the plotter.
 */
class SpotFilter {
    private static final int SAMPLES = 4;

    private final Plotter plotter;
    private final LinkedList<Point> spots = new LinkedList<Point>();

    SpotFilter(Plotter plotter) {
        this.plotter = plotter;
    }

    /**
     * Plots the mean position, size and pressure of the newest samples, with the newest input's
     * time, tool, colour, state and pen type: a stroke's first plotted point keeps ACTION_DOWN.
     */
    void add(Point point) {
        spots.addFirst(point);
        if (spots.size() > SAMPLES) {
            spots.removeLast();
        }
        float x = 0, y = 0, size = 0, pressure = 0;
        for (Point spot : spots) {
            x += spot.getX();
            y += spot.getY();
            size += spot.getSize();
            pressure += spot.getPressure();
        }
        int n = spots.size();
        plotter.plot(new Point(x / n, y / n, size / n, pressure / n, point.getTime(), point.getTool(),
                point.getColor(), point.getState(), point.getPenType()), true);
    }

    /**
     * Plots the pen's last position, so the smoothed stroke ends where the pen left, then plots it
     * once more with false, the stroke's up marker, and empties the filter: a second finish does
     * nothing.
     */
    void finish() {
        if (!spots.isEmpty()) {
            Point end = spots.getFirst();
            plotter.plot(new Point(end), true);
            plotter.plot(new Point(end), false);
        }
        spots.clear();
    }
}

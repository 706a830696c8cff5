/*
 * Feeds a three-point stroke through SpotFilter into a plotter that records every call, then
 * checks the stroke's first state, its single up marker, where it ends, and that a repeated finish
 * plots nothing.
 */
package com.almetix.kinggridsign;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The stroke boundaries that undo, erase and vector export rest on. */
public class SpotFilterTest {

    @Test
    public void aStrokeStartsDownAndEndsAtThePenWithOneUpMarker() {
        List<Point> plotted = new ArrayList<>();
        List<Boolean> normal = new ArrayList<>();
        SpotFilter filter = new SpotFilter((point, nomalAction) -> {
            plotted.add(point);
            normal.add(nomalAction);
        });
        int[] states = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < states.length; i++) {
            // x takes the values 10, 30 and 50, and each add plots the mean of the samples so far:
            // 10, 20 and 30.
            filter.add(new Point(10 + 20 * i, 10, 0.1f, 0.5f, i, MotionEvent.TOOL_TYPE_FINGER, 0xFF000000, states[i], 0));
        }
        filter.finish();
        // The first finish plots the raw last point with true and then with false; the second one
        // finds the filter empty, so there are five plots in all.
        filter.finish();

        assertEquals(MotionEvent.ACTION_DOWN, plotted.get(0).getState());
        assertEquals(Arrays.asList(true, true, true, true, false), normal);
        // The smoothed third plot lags behind at 30, but finish ends the stroke at the pen's own x
        // of 50.
        assertEquals(50f, plotted.get(3).getX(), 0f);
        assertEquals(50f, plotted.get(4).getX(), 0f);
    }
}

package com.almetix.kinggridsign;

import android.content.Context;

/**
 * Turns a raw touch pressure into the 0..1 that the pen radius is interpolated on.
 */
class PressureCooker {

    PressureCooker(Context context) {
    }

    float getAdjustedPressure(float pressure) {
        return Math.max(0f, Math.min(1f, pressure));
    }
}

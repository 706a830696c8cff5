package com.almetix.kinggridsign;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

class Util {

    /** Loads an image that ships in the library jar beside this class; null when there is none. */
    static Bitmap loadBitmpFromRes(Context context, String name) {
        InputStream in = Util.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }
}

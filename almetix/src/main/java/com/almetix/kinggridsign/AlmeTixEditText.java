/*
 * An EditText that builds its content from inserted bitmaps instead of typed text. Input type is
 * cleared, and each image is appended as an ImageSpan over a placeholder character. A space is a
 * transparent square bitmap of blank_size and a newline is a plain "\n". Undo trims back to the
 * last non-blank character before the cursor, and the whole view can be captured through the
 * drawing cache. The sizes are static and are scaled to pixels by the first instance constructed.
 */
package com.almetix.kinggridsign;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.EditText;

public class AlmeTixEditText extends EditText {
    private Context context;

    private DisplayMetrics dm;

    /**
     * Static, so the one-time density scaling in init applies to every instance and later reads
     * get pixels.
     */
    public static int line_height = 100;
    private Bitmap blank_bitmap;
    public static int blank_size = 10;
    private static boolean sizesScaled;

    public AlmeTixEditText(Context context) {
        super(context);
        init(context);
    }

    public AlmeTixEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AlmeTixEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        setPadding(0, 0, 0, 0);
        setBackgroundColor(0);
        // Type 0 is TYPE_NULL, so the soft keyboard enters no text; the override below then
        // restores multi-line mode and the cursor.
        setInputType(0);
        setCursorVisible(true);
        setGravity(Gravity.TOP | Gravity.LEFT);
        dm = context.getResources().getDisplayMetrics();
        // Converts dp to pixels once for all instances, e.g. blank_size 10 at density 2.0 becomes
        // 20.
        if (!sizesScaled) {
            line_height = (int) (line_height * dm.density);
            blank_size = (int) (blank_size * dm.density);
            sizesScaled = true;
        }
    }

    /**
     * Every input type change, including the one made in init, leaves the text multi-line with a
     * visible cursor.
     */
    @Override
    public void setInputType(int type) {
        super.setInputType(type);
        setSingleLine(false);
        setCursorVisible(true);
    }

    public void insertScaleBitmap(Bitmap mBitmap) {
        SpannableString spannableString = new SpannableString("1");    //用字符占位图片
        // The span draws the bitmap in place of the placeholder, so each call adds exactly one
        // character to the text.
        ImageSpan span = new ImageSpan(context, mBitmap);
        spannableString.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        this.append(spannableString);
    }

    public Bitmap scaleBitmap(Bitmap bmp, float scale) {
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // Returns a new, filtered bitmap scaled the same on both axes; for example, 100x40 at
        // scale 0.5 gives 50x20.
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
                bmp.getHeight(), matrix, true);
    }

    public void undoEditText() {
        Editable editable = this.getText();
        int start = this.getSelectionEnd();
        if (start < 1) {
            return;
        }
        int position = start - 1;
        // 跳过光标前的空白字符
        while (TextUtils.isEmpty((editable.charAt(position) + "").trim())) {
            if (--position < 0) {
                position = 0;
                break;
            }
        }
        // Drops the character at position and everything after it. For "ab  " with the cursor at
        // 4, position steps 3, 2, 1, which leaves "a" with the cursor at 1.
        CharSequence s = editable.subSequence(0, position);
        this.setText(s);
        this.setSelection(position);
    }

    public void clearEditText() {
        this.setText("");
    }

    public Bitmap saveEditText() {
        // The cache is built only on the first call; later calls return the existing cache.
        if (!isDrawingCacheEnabled()) {
            this.setDrawingCacheEnabled(true);
            this.buildDrawingCache();
        }
        setFocusable(false);
        return this.getDrawingCache();
    }

    public void spaceEditText() {
        // Created lazily and reused for every space, so all spaces share one transparent square.
        if (blank_bitmap == null) {
            blank_bitmap = getBlankBitmap();
        }
        insertScaleBitmap(blank_bitmap);
    }

    public void enterEditText() {
        this.append("\n");
    }

    private Bitmap getBlankBitmap() {
        return Bitmap.createBitmap(blank_size, blank_size,
                Bitmap.Config.ARGB_8888);
    }

}

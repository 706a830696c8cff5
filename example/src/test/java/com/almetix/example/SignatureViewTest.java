/*
 * Exercises the signature view and edit text that ExampleActivity shows, once its registration has
 * settled, by sending synthetic touches through Screen and reading back point counts, bounds,
 * exported bitmaps, vector text and drawn pixels. Each test starts from authorize, which runs
 * registration with no register server listening; AuthorizationTest shows that this path still
 * leaves the view authorized. Where a result is expected only after main-looper work, such as
 * undo, redo, erasing and auto-save, the test polls with Screen.waitFor instead of asserting at
 * once.
 */
package com.almetix.example;

import static android.view.MotionEvent.TOOL_TYPE_ERASER;
import static android.view.MotionEvent.TOOL_TYPE_FINGER;
import static android.view.MotionEvent.TOOL_TYPE_STYLUS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.style.ImageSpan;
import android.view.MotionEvent;

import com.almetix.kinggridsign.AlmeTixEditText;
import com.almetix.kinggridsign.AlmeTixView;
import com.almetix.kinggridsign.Point;
import com.almetix.kinggridsign.VectorInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The signature view and the edit text as the example puts them on screen. */
@RunWith(RobolectricTestRunner.class)
public class SignatureViewTest {
    private static final String COPYRIGHT = "示例单位,EXAMPLE-CODE";

    private ExampleActivity activity;
    private AlmeTixView view;

    /**
     * Screen.dialog runs the main looper until the registration's dialog appears, so authorization
     * has settled before any stroke.
     */
    @Before
    public void authorize() {
        activity = Screen.launch(COPYRIGHT);
        Screen.dialog();
        view = activity.signatureView;
        assertTrue(view.hasAuthorization());
    }

    /**
     * True for any pixel that is not fully transparent, whatever the pen colour.
     */
    private boolean shows(AlmeTixView target, int x, int y) {
        return Color.alpha(Screen.pixels(target).getPixel(x, y)) > 0;
    }

    @Test
    public void writesInEachPenTypeByFingerAndStylus() {
        view.setIsHignResolution(activity.getWindowManager().getDefaultDisplay());
        view.setPenColor(Color.RED);
        view.setPenSize(20);
        // Loops over the constants' values, so it relies on TYPE_BALLPEN to TYPE_WATERPEN being
        // consecutive ints; each type draws on its own row, 30 px below the last, so one type's
        // pixel check never lands on an earlier stroke.
        for (int type = AlmeTixView.TYPE_BALLPEN; type <= AlmeTixView.TYPE_WATERPEN; type++) {
            view.setPenType(type);
            Screen.stroke(view, TOOL_TYPE_FINGER, 40, 40 + 30 * type, 80, 40 + 30 * type, 120, 40 + 30 * type);
            int pixel = Screen.pixels(view).getPixel(80, 40 + 30 * type);
            assertTrue("pen type " + type, Color.alpha(pixel) > 0 && Color.red(pixel) > Color.blue(pixel));
        }
        int fingerPoints = view.getPointsCount();
        view.setPressureFactor(2f);
        // A stylus stroke with pressure factor 2 must add points on top of the finger strokes.
        Screen.stroke(view, TOOL_TYPE_STYLUS, 150, 40, 150, 80, 150, 120);

        assertTrue(shows(view, 150, 80));
        assertTrue(view.getPointsCount() > fingerPoints);
        assertFalse(view.isEmpty());
        assertEquals(AlmeTixView.MY_ACTION_UP_STATE, view.getWritePoints().getFirst().getState());
        assertTrue(view.getWritePoints().getFirst().getRadius() > 0);
    }

    @Test
    public void refusesASecondFingerALockedViewAndTheEdge() {
        long down = SystemClock.uptimeMillis();
        Screen.touch(view, down, down, MotionEvent.ACTION_DOWN, TOOL_TYPE_FINGER, 50, 50);
        // ACTION_POINTER_DOWN with index 1 shifted in means the second of the two pointers, (90,
        // 90), went down while (50, 50) stays.
        Screen.touch(view, down, down + 8, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                TOOL_TYPE_FINGER, 50, 50, 90, 90);
        assertEquals("不支持多点手写功能！", ShadowToast.getTextOfLatestToast());
        Screen.touch(view, down, down + 16, MotionEvent.ACTION_UP, TOOL_TYPE_FINGER, 50, 50);
        // The baseline count after the refused multi-touch; the locked stroke and the edge touch
        // below must leave it unchanged.
        int afterMultiTouch = view.getPointsCount();

        view.lockView();
        Screen.stroke(view, TOOL_TYPE_FINGER, 40, 100, 80, 100, 120, 100);
        assertEquals(afterMultiTouch, view.getPointsCount());
        view.unLockView();
        // A down at x = 0 is reported as not handled and adds nothing, while the same stroke away
        // from the edge is accepted.
        assertFalse(Screen.touch(view, down, down, MotionEvent.ACTION_DOWN, TOOL_TYPE_FINGER, 0, 100));
        assertEquals(afterMultiTouch, view.getPointsCount());
        Screen.stroke(view, TOOL_TYPE_FINGER, 40, 100, 80, 100, 120, 100);
        assertTrue(view.getPointsCount() > afterMultiTouch);
    }

    @Test
    public void undoesAndRedoesTheLatestStroke() {
        Screen.stroke(view, TOOL_TYPE_FINGER, 40, 50, 80, 50, 120, 50);
        int first = view.getPointsCount();
        Screen.stroke(view, TOOL_TYPE_FINGER, 40, 120, 80, 120, 120, 120);

        view.undo();
        // The second stroke's row must clear while the first's stays.
        Screen.waitFor(() -> view.getPointsCount() == first && !shows(view, 80, 120) && shows(view, 80, 50));

        view.redo();
        Screen.waitFor(() -> view.isCanUndo() && shows(view, 80, 120));
        assertTrue(view.getPointsCount() > first);
    }

    @Test
    public void undoRemovesTheLatestStrokesOwnPointsWhenAnEarlierOneLooksTheSame() {
        Screen.stroke(view, TOOL_TYPE_FINGER, 40, 50, 80, 50, 120, 50);
        // A snapshot, so that after the undo the comparison is against the points as they were
        // after the first stroke.
        List<Point> first = new ArrayList<>(view.getWritePoints());
        Screen.stroke(view, TOOL_TYPE_FINGER, 40, 50, 80, 50, 120, 50);
        assertEquals(2 * first.size(), view.getPointsCount());

        view.undo();
        Screen.waitFor(() -> view.getPointsCount() == first.size());
        // Equality with the snapshot shows that the undo removed the second stroke's points and
        // kept the first's, even though both strokes look the same.
        assertEquals(first, new ArrayList<>(view.getWritePoints()));
    }

    @Test
    public void clearsAndResets() {
        Screen.stroke(view, TOOL_TYPE_FINGER, 40, 50, 80, 50, 120, 50);
        view.clear();
        assertTrue(view.isEmpty());
        assertEquals(0, view.getPointsCount());
        assertFalse(shows(view, 80, 50));

        Screen.stroke(view, TOOL_TYPE_FINGER, 40, 50, 80, 50, 120, 50);
        view.reset(view.getWidth(), view.getHeight());
        assertFalse(shows(view, 80, 50));
    }

    @Test
    public void erasesTheStrokesThatARectangleTouches() {
        Screen.stroke(view, TOOL_TYPE_FINGER, 40, 50, 80, 50, 120, 50);
        int first = view.getPointsCount();
        Screen.stroke(view, TOOL_TYPE_FINGER, 40, 120, 80, 120, 120, 120);

        view.setErasureMode(true);
        // Two points make a down and an up, so the erasing rectangle spans (70, 110) to (90, 130).
        // It touches the row-120 stroke at (80, 120) and misses the row-50 one.
        Screen.stroke(view, TOOL_TYPE_FINGER, 70, 110, 90, 130);
        Screen.waitFor(() -> view.getPointsCount() == first && !shows(view, 80, 120) && shows(view, 80, 50));

        view.setErasureMode(false);
        // In this mode a finger stroke is not handled and adds no points, yet the eraser tool,
        // with erasure mode off, still removes the row-50 stroke and empties the view.
        view.setSupportEbenT7Mode(true);
        assertFalse(Screen.stroke(view, TOOL_TYPE_FINGER, 40, 90, 80, 90, 120, 90));
        assertEquals(first, view.getPointsCount());
        Screen.stroke(view, TOOL_TYPE_ERASER, 70, 40, 90, 60);
        Screen.waitFor(() -> view.getPointsCount() == 0 && view.isEmpty());
        assertFalse(shows(view, 80, 50));
    }

    @Test
    public void exportsTheWritingAndItsBounds() {
        Screen.stroke(view, TOOL_TYPE_FINGER, 40, 50, 80, 50, 120, 50);

        float[] info = view.getCoordinatesInfo();
        // The array holds top, bottom, left and right, as the RectF built from it on the next line
        // shows. A stroke from x 40 to 120 at y 50 must lie inside it.
        assertTrue(info[0] <= 50 && info[1] >= 50 && info[2] <= 40 && info[3] >= 120);
        assertEquals(new RectF(info[2], info[0], info[3], info[1]), view.getCoordinatesRect());

        Bitmap cut = view.exportToBitmap(true, Bitmap.CompressFormat.PNG, false);
        // true crops to the writing: narrower than the view, yet at least the stroke's 80 px span.
        assertTrue(cut.getWidth() < view.getWidth() && cut.getWidth() >= 80);
        Bitmap jpeg = view.exportToBitmap(false, Bitmap.CompressFormat.JPEG, true);
        // (5, 5) lies far from the stroke, so it shows the JPEG's background, which must be opaque
        // white.
        assertEquals(Color.WHITE, jpeg.getPixel(5, 5));

        RectF area = view.getAdjustiveCoordinatesRect(10);
        Bitmap part = view.exportToBitmapArea(area);
        assertEquals((int) area.width(), part.getWidth());
        assertEquals((int) area.height(), part.getHeight());
    }

    @Test
    public void givesVectorTextWhileWritingWithoutTheErasedStroke() {
        view.setVectorParam(new VectorInfo(view.getWidth(), view.getHeight(), 595, 842, 1, 1, 0, true));
        Screen.stroke(view, TOOL_TYPE_FINGER, 40, 50, 80, 50, 120, 50);
        Screen.stroke(view, TOOL_TYPE_FINGER, 40, 120, 80, 120, 120, 120);
        // Both strokes have the same shape, so each has half the points.
        int first = view.getPointsCount() / 2;

        view.setErasureMode(true);
        Screen.stroke(view, TOOL_TYPE_FINGER, 70, 40, 90, 60);
        Screen.waitFor(() -> view.getPointsCount() == first);

        String text = view.getVertorInfoByPoint();
        // split with limit -1 keeps trailing empty pieces, so the number of pieces minus one
        // counts occurrences: one q and one Q for the single stroke left.
        assertEquals(1, text.split("q \n", -1).length - 1);
        assertEquals(1, text.split("Q \n", -1).length - 1);
        assertTrue(text.contains(" RG \n") && text.contains(" m \n") && text.contains(" l \n") && text.contains("Q \n"));
        // A second call gives the empty string, because the first call used up the writing.
        assertEquals("", view.getVertorInfoByPoint());
    }

    @Test
    public void givesVectorTextAtEachRotation() {
        Set<String> texts = new HashSet<>();
        for (int rotate : new int[] {0, 90, 180, 270, 45}) {
            // Drawn afresh on each pass, because getVertorInfo below leaves the view with no
            // points.
            Screen.stroke(view, TOOL_TYPE_FINGER, 40, 50, 80, 70, 120, 90);
            float[] box = view.getCoordinatesInfo();
            int count = view.getPointsCount();
            String points = view.getVertorInfoByPoints(view.getWritePoints(), view.getWidth(), 1, 1, 595, 1);
            assertEquals(0, (points.split(" l \n", -1).length - 1) % 6);
            // getVertorInfoByPoints reads the points without consuming them, unlike getVertorInfo.
            assertEquals(count, view.getPointsCount());

            // The box is passed as left, bottom, right, top, in the index order found in
            // exportsTheWritingAndItsBounds.
            String text = view.getVertorInfo(view.getWidth(), 1, 1, 595, box[2], box[1], box[3], box[0], 1, rotate);
            assertTrue(text.startsWith("q \n") && text.endsWith("Q \n"));
            // At 45 no l segments are expected; at 0, 90, 180 and 270 they are.
            assertEquals(rotate != 45, text.contains(" l \n"));
            assertEquals(0, view.getPointsCount());
            texts.add(text);
        }
        assertEquals(5, texts.size());
    }

    @Test
    public void autoSavesTheWritingWhenItPauses() {
        List<Bitmap> saved = new ArrayList<>();
        // Collects each bitmap sent under MSG_WHAT_AUTOSAVECONTENT; the handler runs on the main
        // looper, so entries arrive only while Screen.waitFor idles it.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == AlmeTixView.MSG_WHAT_AUTOSAVECONTENT) {
                    saved.add(msg.getData().getParcelable("bitmap"));
                }
            }
        };
        view.setCanAutoSaveContent(true, handler);
        view.setAutoSaveTime(100);
        Screen.stroke(view, TOOL_TYPE_FINGER, 40, 50, 80, 50, 120, 50);
        // After the pause, one bitmap of at least the stroke's width arrives and the view is
        // emptied.
        Screen.waitFor(() -> saved.size() == 1 && view.isEmpty());
        assertTrue(saved.get(0).getWidth() >= 80);

        Screen.stroke(view, TOOL_TYPE_FINGER, 40, 50, 80, 50, 120, 50);
        view.cancelAutoSaveContent();
        assertTrue(view.isEmpty());
        // Sleeps 300 ms, three times the value given to setAutoSaveTime, then idles the looper
        // once so that any pending save is delivered. None may come after cancelAutoSaveContent,
        // which also empties the view.
        SystemClock.sleep(300);
        Screen.waitFor(() -> true);
        assertEquals(1, saved.size());
    }

    @Test
    public void mirrorsThePointsOntoAnotherView() {
        List<Point> recorded = new ArrayList<>();
        // Records each point the view reports while drawing, so they can be replayed on the
        // mirror.
        view.setOnDrawListener(recorded::add);
        Screen.stroke(view, TOOL_TYPE_FINGER, 40, 50, 80, 50, 120, 50);

        AlmeTixView mirror = new AlmeTixView(activity);
        mirror.layout(0, 0, view.getWidth(), view.getHeight());
        mirror.setAuthorization(activity, activity, COPYRIGHT, "1", "1", "example");
        Screen.waitFor(mirror::hasAuthorization);
        mirror.setOnDrawListener(point -> { });
        for (Point point : recorded) {
            // Replaying the recorded points must rebuild the same count, bounds and pixels as the
            // original strokes.
            mirror.redrawPoint(point, 1f, true, 0);
        }

        assertEquals(view.getPointsCount(), mirror.getPointsCount());
        assertEquals(view.getCoordinatesRect(), mirror.getCoordinatesRect());
        assertTrue(shows(mirror, 80, 50));
        Screen.stroke(mirror, TOOL_TYPE_FINGER, 40, 100, 80, 100, 120, 100);
        Screen.stroke(mirror, TOOL_TYPE_FINGER, 40, 150, 80, 150, 120, 150);
        mirror.undo();
        // Undo on the mirror removes its newest stroke at row 150, but keeps row 100 and the
        // ability to undo further.
        Screen.waitFor(() -> mirror.isCanUndo() && shows(mirror, 80, 100) && !shows(mirror, 80, 150));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void buildsTextFromHandwrittenCharacters() {
        AlmeTixEditText text = activity.editText;
        int blankSize = AlmeTixEditText.blank_size;
        new AlmeTixEditText(activity);
        // blank_size is static, so a second instance must leave the value as it was.
        assertEquals(blankSize, AlmeTixEditText.blank_size);
        Bitmap character = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        character.eraseColor(Color.BLACK);

        text.insertScaleBitmap(text.scaleBitmap(character, 0.5f));
        text.spaceEditText();
        text.insertScaleBitmap(text.scaleBitmap(character, 0.5f));
        text.enterEditText();
        // Each inserted image and the space stand as a 1 carrying an image span, and enter adds a
        // newline. The 40 px bitmap scaled by 0.5 gives the 20 px width checked next.
        assertEquals("111\n", text.getText().toString());
        ImageSpan[] spans = text.getText().getSpans(0, 1, ImageSpan.class);
        assertEquals(20, ((BitmapDrawable) spans[0].getDrawable()).getBitmap().getWidth());

        text.setSelection(text.length());
        text.undoEditText();
        // With the cursor at the end, undo takes two characters off "111\n", and both remaining
        // characters keep their image spans.
        assertEquals("11", text.getText().toString());
        assertEquals(2, text.getText().getSpans(0, 2, ImageSpan.class).length);

        Bitmap image = text.saveEditText();
        assertEquals(text.getWidth(), image.getWidth());
        text.clearEditText();
        assertEquals(0, text.length());
    }
}

package com.almetix.iapprevision_iwebrevision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import stubs.SignatureService;

/** X1 and X2 against the web signature service's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebRevisionExTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final iAppRevision_iWebRevisionEx revision = new iAppRevision_iWebRevisionEx();
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private File data;
    private String url;

    @Before
    public void start() throws Exception {
        data = folder.newFolder("data");
        server = SignatureService.start(0, data);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        server.stop(0);
        iAppRevision_iWebRevisionEx.isSignatureOrderASC = false;
    }

    private static Bitmap signature(int color, int left, int right) {
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(color);
        new Canvas(bitmap).drawRect(left, 0, right, 20, paint);
        return bitmap;
    }

    private File signatures(String record) {
        File folder = new File(data, "signatures/" + record + "/批示");
        folder.mkdirs();
        return folder;
    }

    @Test
    public void aFieldsSignaturesComeBackLayeredInEitherOrder() {
        assertTrue(revision.saveRevision(url, "R1", "A", "批示", signature(Color.RED, 0, 30), "1", "1.0"));
        assertTrue(revision.saveRevision(url, "R1", "B", "批示", signature(Color.BLUE, 10, 40), "1", "1.0"));

        Bitmap layered = revision.loadRevision(context, url, "R1", "A", "批示");
        assertEquals(Color.RED, layered.getPixel(5, 10));
        assertEquals(Color.BLUE, layered.getPixel(35, 10));
        assertEquals(Color.RED, layered.getPixel(20, 10));

        iAppRevision_iWebRevisionEx.isSignatureOrderASC = true;
        assertEquals(Color.BLUE, revision.loadRevision(context, url, "R1", "A", "批示").getPixel(20, 10));
    }

    @Test
    public void aTextSignatureIsDrawnWithItsSignerAndTimeOverTheEarlierOnes() throws Exception {
        assertTrue(revision.saveRevision(url, "R2", "A", "批示", signature(Color.RED, 0, 40), "1", "1.0"));
        Files.write(new File(signatures("R2"), "2.properties").toPath(),
                "text=Approved\ntime=2026-12-16 10\\:00\nname=Zhang\n".getBytes("UTF-8"));
        Files.write(new File(signatures("R2"), "ids").toPath(), "1,2".getBytes("UTF-8"));
        revision.setFieldTextInfo(200, 40, Color.BLACK, 24, Paint.Align.LEFT);
        revision.setFieldTextTimeInfo(200, 20, 4, Color.BLUE, 14, Paint.Align.LEFT);
        iAppRevision_iWebRevisionEx.isSignatureOrderASC = true;

        Bitmap text = revision.loadRevision(context, url, "R2", "A", "批示");

        assertEquals(Color.RED, text.getPixel(1, 1));
        assertEquals(200, text.getWidth());
        assertEquals(40 + 2 * 24, text.getHeight());
        assertTrue(inked(text, 0, 40, Color.BLACK));
        assertTrue(inked(text, 44, 64, Color.BLUE));
        assertTrue(inked(text, 68, 88, Color.BLUE));
    }

    @Test
    public void aFieldWithoutSignaturesOrWithAnUnloadableOneGivesNothing() throws Exception {
        assertNull(revision.loadRevision(context, url, "R3", "A", "批示"));

        Files.write(new File(signatures("R4"), "ids").toPath(), "7".getBytes("UTF-8"));
        assertNull(revision.loadRevision(context, url, "R4", "A", "批示"));
        assertEquals("no signature 7", revision.getErrorMsg());
    }

    /** Whether some pixel between the rows top and bottom has the colour's hue. */
    private static boolean inked(Bitmap bitmap, int top, int bottom, int color) {
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.alpha(pixel) > 128 && Color.rgb(Color.red(pixel), Color.green(pixel), Color.blue(pixel)) == color) {
                    return true;
                }
            }
        }
        return false;
    }
}

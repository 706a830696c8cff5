/*
 * Runs the two web revision clients against a local HTTP signature service that SignatureService
 * starts over a temporary data folder. The tests cover saving and loading handwritten fields,
 * listing seals and fetching them with a password, turning a bitmap into revision text and back
 * without a server, and layering a field's signatures. Each test gets a new server and data folder
 * in start. Tests also write files straight into that folder to shape what the service returns.
 * stop shuts the server and resets the static order flag.
 */
package com.almetix.iapprevision_iwebrevision;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.almetix.iapprevision.RevisionEntity;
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
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import stubs.SignatureService;

/** The web signature clients against the service's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebRevisionTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final iAppRevision_iWebRevision revision = new iAppRevision_iWebRevision();
    private final iAppRevision_iWebRevisionEx revisionEx = new iAppRevision_iWebRevisionEx();
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private File data;
    private String url;

    @Before
    public void start() throws Exception {
        data = folder.newFolder("data");
        // Port 0 lets the server take any free port; url is then built from the port it actually
        // bound.
        server = SignatureService.start(0, data);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        server.stop(0);
        // isSignatureOrderASC is static and two tests set it to true, so resetting it here keeps
        // later tests on the default order.
        iAppRevision_iWebRevisionEx.isSignatureOrderASC = false;
    }

    /**
     * A 60x30 transparent bitmap with one opaque rectangle over columns left..right and rows
     * 0..25. For example, signature(RED, 10, 50) makes (20,10) red and leaves (5,5) transparent,
     * which are the pixels the assertions probe.
     */
    private static Bitmap signature(int color, int left, int right) {
        Bitmap bitmap = Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(color);
        new Canvas(bitmap).drawRect(left, 0, right, 25, paint);
        return bitmap;
    }

    /**
     * The folder under data that holds a record's 批示 signatures; tests put properties and ids
     * files there to add signatures that the client then loads.
     */
    private File signatures(String record) {
        File folder = new File(data, "signatures/" + record + "/批示");
        folder.mkdirs();
        return folder;
    }

    @Test
    public void signersJoinAFieldOneAfterAnother() throws Exception {
        // A record that nobody has signed loads as null, not as an empty map.
        assertNull(revision.loadRevision(url, "R1", "A"));
        assertTrue(revision.saveRevision(url, signature(Color.RED, 10, 50), "意见", "A", null, true));

        // B is not among the signers yet, so isNewUser is true and the field holds only A's image.
        FieldEntity field = revision.loadRevision(url, "R1", "B").get("意见");
        assertTrue(field.isNewUser());
        assertEquals(1, field.getRevisionList().size());
        assertEquals(Color.RED, field.getFieldBitmap().getPixel(20, 10));
        // B passes in the loaded field, so B's signature is added to it.
        assertTrue(revision.saveRevision(url, signature(Color.BLUE, 10, 50), "意见", "B", field, true));

        Map<String, FieldEntity> fields = revision.loadRevision(url, "R1", "A");
        assertEquals(1, fields.size());
        field = fields.get("意见");
        // Signers are kept in signing order, each one followed by a comma.
        assertEquals("A,B,", field.getUserList());
        List<RevisionEntity> signers = field.getRevisionList();
        assertEquals("A", signers.get(0).getUserName());
        assertEquals(Color.RED, signers.get(0).getBitmap().getPixel(20, 10));
        assertEquals("B", signers.get(1).getUserName());
        assertEquals(Color.BLUE, signers.get(1).getBitmap().getPixel(20, 10));
        // getFieldBitmap splices the two 30-pixel-high images vertically, giving 30 + 30 = 60.
        assertEquals(60, field.getFieldBitmap().getHeight());

        // Loaded as A, who has already signed, so isNewUser is false and a second signature by A
        // is refused.
        assertFalse(field.isNewUser());
        assertFalse(revision.saveRevision(url, signature(Color.GREEN, 10, 50), "意见", "A", field, true));
        // A null bitmap and an address where no service answers both make the save return false
        // rather than throw.
        assertFalse(revision.saveRevision(url, null, "意见", "C", null, false));
        assertFalse(revision.saveRevision("http://127.0.0.1:1/", signature(Color.GREEN, 10, 50), "意见", "C", null, false));
        // The service keeps a history file for each record, with one line per save naming the
        // signer, the field and the signature kind.
        String history = new String(Files.readAllBytes(new File(data, "history/R1.txt").toPath()), "UTF-8");
        assertTrue(history.contains(",A,意见,手写签名") && history.contains(",B,意见,手写签名"));
    }

    @Test
    public void sealsAreListedAndLoadedWithTheUsersPassword() throws Exception {
        // Seals live under seals/<user>, next to a password file that the service checks on
        // loading.
        File seals = new File(data, "seals/A");
        seals.mkdirs();
        Files.write(new File(seals, "password").toPath(), "secret".getBytes("UTF-8"));
        try (FileOutputStream out = new FileOutputStream(new File(seals, "公章.png"))) {
            signature(Color.RED, 10, 50).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SignatureParams.url = url;
        SignatureParams.userName = "A";
        // getSignatureList reads SignatureParams.url and userName, which are set just above, and
        // lists seal names without the .png extension.
        assertArrayEquals(new String[] {"公章"}, revision.getSignatureList());

        String dir = folder.newFolder("loaded").getPath();
        // The image is written into dir as <markName>.png, and its path is returned and also kept.
        String path = revision.loadSignatureImage(url, "A", "公章", "secret", dir);

        assertEquals(new File(dir, "公章.png").getPath(), path);
        assertEquals(path, revision.getSignaturePath());
        assertEquals(Color.RED, BitmapFactory.decodeFile(path).getPixel(20, 10));
        // A wrong password gives a reply that starts with "error:" and clears the kept path,
        // matching what MsgServer.request does for SIGNATRUEIMAGE.
        assertTrue(revision.loadSignatureImage(url, "A", "公章", "wrong", dir).startsWith("error:"));
        assertNull(revision.getSignaturePath());
    }

    @Test
    public void aBitmapTurnsIntoRevisionTextAndBackOffline() {
        String text = revision.parseBitmapToiWebRevision("张三", signature(Color.RED, 10, 50));

        List<RevisionEntity> signers = revision.loadBitmapFromiWebRevision("意见", text, "张三");
        assertEquals(1, signers.size());
        assertEquals("张三", signers.get(0).getUserName());
        assertEquals(Color.RED, signers.get(0).getBitmap().getPixel(20, 10));
        // (5,5) lies left of the rectangle, so transparency must survive the round trip.
        assertEquals(Color.TRANSPARENT, signers.get(0).getBitmap().getPixel(5, 5));
    }

    @Test
    public void aFieldsSignaturesComeBackLayeredInEitherOrder() {
        // A's red covers x 0..30 and B's blue covers x 10..40, so the two overlap on 10..30; x=5
        // and x=35 each show only one of them.
        assertTrue(revisionEx.saveRevision(url, "R1", "A", "批示", signature(Color.RED, 0, 30), "1", "1.0"));
        assertTrue(revisionEx.saveRevision(url, "R1", "B", "批示", signature(Color.BLUE, 10, 40), "1", "1.0"));

        Bitmap layered = revisionEx.loadRevision(context, url, "R1", "A", "批示");
        assertEquals(Color.RED, layered.getPixel(5, 10));
        assertEquals(Color.BLUE, layered.getPixel(35, 10));
        // With the default order, A's red lies on top where they overlap; with ascending order,
        // B's blue does.
        assertEquals(Color.RED, layered.getPixel(20, 10));

        iAppRevision_iWebRevisionEx.isSignatureOrderASC = true;
        assertEquals(Color.BLUE, revisionEx.loadRevision(context, url, "R1", "A", "批示").getPixel(20, 10));
    }

    @Test
    public void aTextSignatureIsDrawnWithItsSignerAndTimeOverTheEarlierOnes() throws Exception {
        assertTrue(revisionEx.saveRevision(url, "R2", "A", "批示", signature(Color.RED, 0, 40), "1", "1.0"));
        // Adds a text signature 2 with its text, time and name, and ids lists both 1 and 2 so the
        // field has two signatures.
        Files.write(new File(signatures("R2"), "2.properties").toPath(),
                "text=Approved\ntime=2026-12-16 10\\:00\nname=Zhang\n".getBytes("UTF-8"));
        Files.write(new File(signatures("R2"), "ids").toPath(), "1,2".getBytes("UTF-8"));
        // A 200x40 text band; each signer or time line gets a band 20 high with 4 pixels of space
        // above it, drawn in blue.
        revisionEx.setFieldTextInfo(200, 40, Color.BLACK, 24, Paint.Align.LEFT);
        revisionEx.setFieldTextTimeInfo(200, 20, 4, Color.BLUE, 14, Paint.Align.LEFT);
        iAppRevision_iWebRevisionEx.isSignatureOrderASC = true;

        Bitmap text = revisionEx.loadRevision(context, url, "R2", "A", "批示");

        // A's red image shows through at (1,1) beneath the text image.
        assertEquals(Color.RED, text.getPixel(1, 1));
        assertEquals(200, text.getWidth());
        // 40 for the text band plus two extra lines at 4 + 20 each: 40 + 2 * 24 = 88 rows.
        assertEquals(40 + 2 * 24, text.getHeight());
        assertTrue(inked(text, 0, 40, Color.BLACK));
        // Extra bands start at 40 + 4 = 44 and 64 + 4 = 68, which matches
        // TextBitmapBuilder.build's top of height + i * bandHeight + space.
        assertTrue(inked(text, 44, 64, Color.BLUE));
        assertTrue(inked(text, 68, 88, Color.BLUE));
    }

    @Test
    public void aFieldWithoutSignaturesOrWithAnUnloadableOneGivesNothing() throws Exception {
        assertNull(revisionEx.loadRevision(context, url, "R3", "A", "批示"));

        // ids names signature 7, which has no file, so the load gives null and getErrorMsg names
        // the missing id.
        Files.write(new File(signatures("R4"), "ids").toPath(), "7".getBytes("UTF-8"));
        assertNull(revisionEx.loadRevision(context, url, "R4", "A", "批示"));
        assertEquals("no signature 7", revisionEx.getErrorMsg());
    }

    /** Whether a mostly opaque pixel of the colour stands between the rows top and bottom. */
    private static boolean inked(Bitmap bitmap, int top, int bottom, int color) {
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                // Requiring alpha above 128 skips the anti-aliased edges of text; Color.rgb
                // returns an opaque colour, so it can be compared with opaque constants such as
                // BLUE.
                if (Color.alpha(pixel) > 128 && Color.rgb(Color.red(pixel), Color.green(pixel), Color.blue(pixel)) == color) {
                    return true;
                }
            }
        }
        return false;
    }
}

package com.almetix.iapprevision_iwebrevision;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import stubs.SignatureService;

/** W1 to W4 against the web signature service's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebRevisionTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final iAppRevision_iWebRevision revision = new iAppRevision_iWebRevision();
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
    }

    static Bitmap signature(int color) {
        Bitmap bitmap = Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(color);
        new Canvas(bitmap).drawRect(10, 5, 50, 25, paint);
        return bitmap;
    }

    @Test
    public void signersJoinAFieldOneAfterAnother() throws Exception {
        assertNull(revision.loadRevision(url, "R1", "A"));
        assertTrue(revision.saveRevision(url, signature(Color.RED), "意见", "A", null, true));

        FieldEntity field = revision.loadRevision(url, "R1", "B").get("意见");
        assertTrue(field.isNewUser());
        assertEquals(1, field.getRevisionList().size());
        assertEquals(Color.RED, field.getFieldBitmap().getPixel(20, 10));
        assertTrue(revision.saveRevision(url, signature(Color.BLUE), "意见", "B", field, true));

        Map<String, FieldEntity> fields = revision.loadRevision(url, "R1", "A");
        assertEquals(1, fields.size());
        field = fields.get("意见");
        assertEquals("A,B,", field.getUserList());
        List<RevisionEntity> signers = field.getRevisionList();
        assertEquals("A", signers.get(0).getUserName());
        assertEquals(Color.RED, signers.get(0).getBitmap().getPixel(20, 10));
        assertEquals("B", signers.get(1).getUserName());
        assertEquals(Color.BLUE, signers.get(1).getBitmap().getPixel(20, 10));
        assertEquals(60, field.getFieldBitmap().getHeight());

        assertFalse(field.isNewUser());
        assertFalse(revision.saveRevision(url, signature(Color.GREEN), "意见", "A", field, true));
        String history = new String(Files.readAllBytes(new File(data, "history/R1.txt").toPath()), "UTF-8");
        assertTrue(history.contains(",A,意见,手写签名") && history.contains(",B,意见,手写签名"));
    }

    @Test
    public void sealsAreListedAndLoadedWithTheUsersPassword() throws Exception {
        File seals = new File(data, "seals/A");
        seals.mkdirs();
        Files.write(new File(seals, "password").toPath(), "secret".getBytes("UTF-8"));
        try (FileOutputStream out = new FileOutputStream(new File(seals, "公章.png"))) {
            signature(Color.RED).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SignatureParams.url = url;
        SignatureParams.userName = "A";
        assertArrayEquals(new String[] {"公章"}, revision.getSignatureList());

        String dir = folder.newFolder("loaded").getPath();
        assertEquals("error", revision.loadSignatureImage(url, "A", "公章", "wrong", dir));
        String path = revision.loadSignatureImage(url, "A", "公章", "secret", dir);

        assertEquals(new File(dir, "公章.png").getPath(), path);
        assertEquals(path, revision.getSignaturePath());
        assertEquals(Color.RED, BitmapFactory.decodeFile(path).getPixel(20, 10));
    }

    @Test
    public void aBitmapTurnsIntoRevisionTextAndBackOffline() {
        String text = revision.parseBitmapToiWebRevision("张三", signature(Color.RED));

        List<RevisionEntity> signers = revision.loadBitmapFromiWebRevision("意见", text, "张三");
        assertEquals(1, signers.size());
        assertEquals("张三", signers.get(0).getUserName());
        assertEquals(Color.RED, signers.get(0).getBitmap().getPixel(20, 10));
        assertEquals(Color.TRANSPARENT, signers.get(0).getBitmap().getPixel(5, 5));
    }
}

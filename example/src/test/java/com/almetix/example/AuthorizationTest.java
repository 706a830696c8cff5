package com.almetix.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.MotionEvent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import stubs.RegisterServer;

/** The licence registration that the view runs first, in the example Activity. */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationTest {
    private static final String COPYRIGHT = "示例单位,EXAMPLE-CODE";

    private HttpServer server;
    private File licence;

    /**
     * Stops the server and deletes the licence file so that neither carries into the next test;
     * stop(0) waits for no open exchange.
     */
    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        if (licence != null) {
            licence.delete();
        }
    }

    @Test
    public void emptyCopyrightIsRefusedAndTheViewStaysBlank() {
        ExampleActivity activity = Screen.launch(null);

        assertEquals("注册授权信息为空！", Screen.message());
        assertFalse(activity.signatureView.hasAuthorization());
    }

    @Test
    public void withoutTheRegisterServerTheNetworkFailsAndTheViewDraws() {
        ExampleActivity activity = Screen.launch(COPYRIGHT);

        assertEquals("网络异常！", Screen.message());
        // A network failure still leaves the view authorized, so it takes strokes.
        assertTrue(activity.signatureView.hasAuthorization());
        Screen.stroke(activity.signatureView, MotionEvent.TOOL_TYPE_FINGER, 50, 50, 60, 60, 70, 70);
        assertTrue(Color.alpha(Screen.pixels(activity.signatureView).getPixel(60, 60)) > 0);
        // Turning drawing off hides what is already drawn: the pixel at (60, 60) drops to alpha 0.
        activity.signatureView.setCanDraw(false);
        assertEquals(0, Color.alpha(Screen.pixels(activity.signatureView).getPixel(60, 60)));
    }

    @Test
    public void theStandInRefusesAndTheExitButtonClosesTheActivity() throws Exception {
        // Started before the launch so that the registration finds it; its refusal reason is what
        // the dialog shows.
        server = RegisterServer.start(8080);
        ExampleActivity activity = Screen.launch(COPYRIGHT);

        assertEquals("注册失败，原因：" + RegisterServer.REASON, Screen.message());
        Screen.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(licence().exists());
    }

    @Test
    public void aBrokenLicenceFileIsReported() throws Exception {
        // Kept in the field so that tearDown deletes it.
        licence = licence();
        licence.getParentFile().mkdirs();
        Files.write(licence.toPath(), "not a licence".getBytes("UTF-8"));

        Screen.launch(COPYRIGHT);

        assertEquals("本地授权文件异常，请手动删除后再操作！", Screen.message());
    }

    @Test
    public void aCopyrightWithoutCompanyAndCodeIsMalformed() {
        Screen.launch("EXAMPLE-CODE");

        assertEquals("注册授权信息异常！", Screen.message());
    }

    /**
     * The path where the activity looks for its licence, since it reports the broken file written
     * here.
     */
    private static File licence() {
        return new File("/sdcard/Android/data/org.robolectric.default/iApp.lic");
    }
}

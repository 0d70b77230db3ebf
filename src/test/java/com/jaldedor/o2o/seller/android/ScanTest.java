/*
 * Runs the scan flow end to end. The ouScan bridge starts MipcaActivityCapture for a result. The
 * test then plays the device by raising the surface and feeding NV21 frames to the camera's
 * preview callback. Finally it forwards the capture's result to MainActivity and checks what the
 * page object reports.
 */
package com.jaldedor.o2o.seller.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * Must match the preview size the camera reports, because onPreviewFrame takes its frame
     * dimensions from the camera parameters rather than from the data.
     */
    private static final int WIDTH = 640, HEIGHT = 480;
    private MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    private Object scan = shadowOf((WebView) main.findViewById(R.id.webview)).getJavascriptInterface("ouScan");

    @Test public void scannedCodeReachesThePage() throws Throwable {
        // Returns the page's object, which stays unfinished until MainActivity receives the scan
        // result.
        Object page = Js.call(scan, "clickOnAndroid");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainActivity.QRCODE, started.requestCode);
        assertEquals(MipcaActivityCapture.class.getName(), started.intent.getComponent().getClassName());

        // setup() runs onResume, so the camera is already open before any surface exists.
        MipcaActivityCapture capture = Robolectric.buildActivity(MipcaActivityCapture.class, started.intent).setup().get();
        Camera camera = cameraOf(capture);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) capture.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
        // The fake holder never calls back by itself. Calling surfaceCreated on every registered
        // callback stands for the surface appearing, and with the camera open that starts the
        // preview.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertTrue(shadowOf(camera).isPreviewing());
        assertSame(holder, shadowOf(camera).getPreviewDisplay());

        // The frame is passed straight to onPreviewFrame, which decodes it, sets RESULT_OK with
        // the text and finishes.
        shadowOf(camera).invokePreviewCallback(qrFrame("order:42"));
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());

        assertEquals(0, Js.call(page, "isFinished"));
        // MainActivity receives the capture's own result intent, as it would after the capture
        // finishes.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        assertEquals(1, Js.call(page, "isFinished"));
        assertEquals("order:42", Js.call(page, "getResult"));
    }

    @Test public void blankFrameKeepsScanningAndBackCancels() throws Throwable {
        Object page = Js.call(scan, "clickOnAndroid");
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<MipcaActivityCapture> controller = Robolectric.buildActivity(MipcaActivityCapture.class, intent).setup();
        MipcaActivityCapture capture = controller.get();
        Camera camera = cameraOf(capture);

        // 640*480 luma bytes plus half as many chroma bytes gives 460800. All bytes at 128 make a
        // flat grey frame with no code, so decoding fails and capture keeps running.
        byte[] blank = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(blank, (byte) 128);
        shadowOf(camera).invokePreviewCallback(blank);
        assertFalse(capture.isFinishing());

        capture.findViewById(R.id.button_back).performClick();
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
        // pause runs onPause, which releases the camera.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());

        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, shadowOf(capture).getResultIntent());
        // A cancelled scan leaves the page object unfinished.
        assertEquals(0, Js.call(page, "isFinished"));
    }

    /** The camera the activity opened, to play the device's side. */
    private static Camera cameraOf(MipcaActivityCapture capture) throws Exception {
        // Reads the private camera field so the test can drive the same Camera instance.
        Field field = MipcaActivityCapture.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(capture);
    }

    /** An NV21 frame at the default preview size holding a QR code of text. */
    private static byte[] qrFrame(String text) throws Exception {
        // The matrix is WIDTH by HEIGHT, with the code scaled to fit, so each pixel maps to one
        // luma byte.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, WIDTH, HEIGHT);
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                // Luma is 0 for dark modules and 255 for light ones. The chroma half stays at 128,
                // so the frame carries no colour.
                frame[y * WIDTH + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }
}

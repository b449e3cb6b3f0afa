/*
 * Robolectric tests for ScanBinder. Each test starts a scan with a timeout and a callback, checks
 * which scan screen was launched, and drives that screen through the shadow camera, the main
 * looper or a back press. The callback appends "code X" or "finish" to results, so tests compare
 * the whole sequence of calls. setUp grants camera permission, starts GlobalTransData and builds a
 * new binder.
 */
package com.tormerix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.tormerix.aidl.OnBarcodeCallBack;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.zbar.ZbarScanActivity;
import com.tormerix.zxing.MipcaActivityCapture;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScanBinderTest {
    private Application app;
    private ScanBinder scan;
    /**
     * Synchronized because callbacks and test assertions may touch it from different threads.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<String>());
    private final OnBarcodeCallBack callback = new OnBarcodeCallBack() {
        public void onScanResult(String code) {
            results.add("code " + code);
        }

        public void onFinish() {
            results.add("finish");
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        GlobalTransData.getInstance().init(app);
        scan = new ScanBinder(app);
    }

    /**
     * Takes the next started intent, checks that it targets the expected screen, and runs the
     * activity through setup so it is created and resumed like a real launch.
     */
    private <T extends Activity> T startedScreen(Class<T> screen) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        return controller.get();
    }

    /** An NV21 preview frame of the camera's preview size showing a CODE128 barcode. */
    public static byte[] frame(Camera camera, String code) throws Exception {
        // NV21 has a full-size luma plane followed by half as many chroma bytes: a 640x480 preview
        // needs 460800 bytes. Only luma bytes are set to 0 for bars, on a white fill; a null code
        // leaves a blank frame.
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 0xFF);
        if (code != null) {
            // The code is 20 dots narrower than the frame and half as tall, then centred.
            BitMatrix bars = new MultiFormatWriter().encode(code, BarcodeFormat.CODE_128, size.width - 20, size.height / 2);
            int left = (size.width - bars.getWidth()) / 2;
            int top = (size.height - bars.getHeight()) / 2;
            for (int y = 0; y < bars.getHeight(); y++) {
                for (int x = 0; x < bars.getWidth(); x++) {
                    if (bars.get(x, y)) {
                        frame[(top + y) * size.width + left + x] = 0;
                    }
                }
            }
        }
        return frame;
    }

    @Test
    public void scanReturnsBarcodeOfCameraFrame() throws Exception {
        scan.startScan(30, callback);
        MipcaActivityCapture screen = startedScreen(MipcaActivityCapture.class);
        Camera camera = ReflectionHelpers.getField(screen, "camera");

        // A blank frame gives no result; idling runs the work posted to the main thread.
        shadowOf(camera).invokePreviewCallback(frame(camera, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());

        shadowOf(camera).invokePreviewCallback(frame(camera, "ORDER-20261217"));
        shadowOf(Looper.getMainLooper()).idle();
        // One decoded frame gives exactly one code callback and closes the screen, with no finish
        // added.
        assertEquals(Arrays.asList("code ORDER-20261217"), results);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void timeoutAndCancelFinishWithoutCode() throws Exception {
        scan.startScanZbar(2, callback);
        ZbarScanActivity screen = startedScreen(ZbarScanActivity.class);
        // The timeout is 2 s: nothing has happened at 1.9 s, and a single finish has arrived by
        // 2.1 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue(results.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Arrays.asList("finish"), results);
        assertTrue(screen.isFinishing());

        scan.startScan(30, callback);
        MipcaActivityCapture capture = startedScreen(MipcaActivityCapture.class);
        // Cancelling also reports finish without a code, so results gain a second finish.
        capture.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("finish", "finish"), results);
    }

    /** Only this app's scan screen may deliver a result: the receiver is not exported. */
    @Test
    public void resultReceiverIsNotExported() throws Exception {
        scan.startScan(30, callback);
        int receivers = 0;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            // Counts receivers for the result action: exactly one must be registered, with the
            // not-exported flag set.
            if (w.intentFilter.hasAction("BarcodeResultAction")) {
                receivers++;
                assertEquals(Context.RECEIVER_NOT_EXPORTED, w.flags & Context.RECEIVER_NOT_EXPORTED);
            }
        }
        assertEquals(1, receivers);
    }
}

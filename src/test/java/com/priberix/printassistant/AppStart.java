/*
 * Runs the app as a standalone program instead of a test suite. main passes the nested Run class
 * to JUnit, so the Robolectric runner supplies the Android environment, and the process exits with
 * 0 on success and 1 otherwise. Run creates an AppHarness that keeps the server's seeded orders
 * queued, sets the partner, starts MainActivity and lets it run. It then draws the window into a
 * PNG and closes the harness and the server.
 */
package com.priberix.printassistant;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the order server stand-in and the app under Robolectric, lets them run, and writes to
 * target/app-run (or -Dapp.out): printer-output.txt, app.log and main-screen.png.
 * Options: -Dapp.seconds=20 (run time), -Dapp.partner=1 (0 shows the first-start chooser).
 * mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.priberix.printassistant.AppStart
 */
public class AppStart {

    public static void main(String[] args) {
        // Set before JUnit starts, so Robolectric sees it when it builds the sandbox for Run.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Run.class);
        // JUnitCore.runClasses prints nothing by itself, so each failure's stack trace goes to
        // stderr here.
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public static class Run {
        @Test
        public void run() throws Exception {
            File out = new File(System.getProperty("app.out", "target/app-run"));
            out.mkdirs();
            // Each android.util.Log call under Robolectric goes to this stream. Autoflush keeps
            // the file complete if the run stops early.
            ShadowLog.stream = new PrintStream(new FileOutputStream(new File(out, "app.log")), true, "UTF-8");
            // true keeps the orders queued in the seed file, so the app pulls and prints them
            // during the run.
            AppHarness h = new AppHarness(new File(out, "printer-output.txt"), true);
            System.out.println("Order server at " + h.orderServer.getBaseUrl());
            // Integer.getInteger reads a system property, so -Dapp.partner=0 leaves the partner
            // unset.
            h.partner(Integer.getInteger("app.partner", 1));
            h.start();
            // Converts seconds to milliseconds, so the default of 20 gives 20000 ms of real time.
            h.run(Integer.getInteger("app.seconds", 20) * 1000L);

            View decor = h.activity.getWindow().getDecorView();
            DisplayMetrics dm = h.activity.getResources().getDisplayMetrics();
            // The decor view is measured and laid out explicitly at the full display size, so draw
            // has the same sizes the screen would.
            decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, dm.widthPixels, dm.heightPixels);
            Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (OutputStream png = new FileOutputStream(new File(out, "main-screen.png"))) {
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            // Threads and the activity stop first, while the server can still answer requests they
            // have in flight.
            h.close();
            h.orderServer.stop();
            System.out.println("Wrote " + out + "/printer-output.txt, app.log, main-screen.png");
        }
    }
}

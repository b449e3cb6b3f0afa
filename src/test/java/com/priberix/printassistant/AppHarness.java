/*
 * Sets up and drives one run of the app under Robolectric, for the tests and for AppStart. The
 * constructor reseeds the shared OrderServer, clears static singletons and queues, resets the
 * printer flags and only then fetches BaseApplication. The chained setters terminal, partner and
 * network shape the device before start() builds MainActivity. run and until advance the main
 * looper in 10 ms steps while sleeping just as long in real time, so background threads and the
 * server keep pace, whereas skip moves only the looper's clock. close waits for HTTP threads,
 * destroys the activity, stops the polling threads and restores the two system properties the
 * constructor set.
 */
package com.priberix.printassistant;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.pos.sdk.printer.PosPrinter;
import com.priberix.printassistant.manager.SoundPlayer;
import com.priberix.printassistant.prefs.PrefsProvider;
import com.priberix.printassistant.printer.PrinterUtil;
import com.priberix.printassistant.service.PollingService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import orderserver.OrderServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app under Robolectric as its host: the order server stand-in on a loopback port, the real
 * BaseApplication and MainActivity, and the polling service, which Robolectric creates when it is bound
 * (robolectric.bindRealServices). Time on the main looper moves with the real clock.
 */
public class AppHarness {
    /**
     * The MAC address the device reports unless terminal() sets another. Tests use it as the
     * terminal id in the server's records.
     */
    public static final String TERMINAL = "02:00:00:00:00:00";
    /**
     * Created once by server() and shared by every harness in this class loader.
     */
    private static OrderServer server;
    public final OrderServer orderServer;
    public final BaseApplication app;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    /**
     * The values these properties had before the constructor overwrote them, which close() puts
     * back. Null means the property was unset, and close clears it again.
     */
    private final String bindRealServices = System.getProperty("robolectric.bindRealServices");
    private final String printerOutput = System.getProperty("pos.printer.output");

    /** One server per sandbox: ApiConfig reads its address once. */
    public static synchronized OrderServer server() throws IOException {
        // The synchronized null check gives concurrent callers a single server. Port 0 lets the
        // server pick a free port, and its base URL is published as a property before the app can
        // read it.
        if (server == null) {
            server = new OrderServer(0, new File("stubs/orderserver/orders.json"));
            System.setProperty("printassistant.baseUrl", server.getBaseUrl());
        }
        return server;
    }

    /** Reseeds the server (without its queued orders unless queued), then creates BaseApplication (the test class uses @LazyApplication). */
    public AppHarness(File printerOutput, boolean queued) throws IOException {
        // Set before RuntimeEnvironment.getApplication, so the lazily created application and the
        // services it binds see these values.
        System.setProperty("robolectric.bindRealServices", "true");
        System.setProperty("pos.printer.output", printerOutput.getPath());
        // Writing an empty array truncates the file, so printed() only returns what this run
        // printed. mkdirs creates the folders on a first run.
        printerOutput.getParentFile().mkdirs();
        Files.write(printerOutput.toPath(), new byte[0]);
        orderServer = server();
        // The server outlives each harness, so its state is reloaded from the seed file every
        // time.
        orderServer.load(new File("stubs/orderserver/orders.json"));
        if (!queued) {
            // Locked like the other reads and writes of the server state here. Replacing "queues"
            // with an empty object leaves no order waiting for any device.
            synchronized (orderServer) {
                orderServer.state().put("queues", new com.alibaba.fastjson.JSONObject());
            }
        }
        // Static state the previous app of this sandbox left behind.
        for (String field : new String[] {"globalConfig", "recordDialogConfig", "chainStoreConfig"}) {
            ReflectionHelpers.setStaticField(PrefsProvider.class, field, null);
        }
        // The printer and sound singletons are dropped so the new application builds its own, and
        // lastClickTime starts from 0 again.
        ReflectionHelpers.setStaticField(PrinterUtil.class, "instance", null);
        ReflectionHelpers.setStaticField(SoundPlayer.class, "instance", null);
        ReflectionHelpers.setStaticField(com.priberix.printassistant.util.ClickUtil.class, "lastClickTime", 0L);
        ((java.util.Collection<?>) ReflectionHelpers.getStaticField(PollingService.class, "printQueue")).clear();
        // Every test starts with paper and fault code 0. Tests that need a printer error change
        // these before start().
        PosPrinter.setHavePaper(true);
        PosPrinter.setFault(0);
        // With lazy application loading, this call is what creates the application, after the
        // properties and resets above.
        app = (BaseApplication) RuntimeEnvironment.getApplication();
    }

    public AppHarness() throws IOException {
        this(new File("target/app-test/printer-output.txt"), false);
    }

    public AppHarness terminal(String id) {
        // Tests call this before start(), so the app reads the given address as its terminal id.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(id);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        return this;
    }

    public AppHarness partner(int partner) {
        // Writes the partner choice into the chain-store config. Tests that leave it out get the
        // partner chooser on start.
        PrefsProvider.getChainStoreConfig().setChainStore(partner);
        return this;
    }

    public AppHarness network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Up installs a connected Wi-Fi NetworkInfo. Down removes the active network, which
        // becomes null.
        shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        return this;
    }

    /** Launches MainActivity as the launcher would. */
    public MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Lets the main looper and the app's threads run for this long. */
    public void run(long millis) {
        // The deadline uses nanoTime, so changes to the wall clock do not affect it. With about 10
        // ms per step, run(500) makes roughly 50 steps.
        long end = System.nanoTime() + millis * 1_000_000L;
        while (System.nanoTime() < end) {
            step();
        }
    }

    /** Runs until the condition holds; false when it still fails after timeoutMillis. */
    public boolean until(Callable<Boolean> condition, long timeoutMillis) {
        long end = System.nanoTime() + timeoutMillis * 1_000_000L;
        // The do-while calls step and checks the condition at least once, even with a timeout of
        // 0.
        do {
            step();
            try {
                if (condition.call()) {
                    return true;
                }
            } catch (Exception e) {
                // Exceptions from the condition, such as IOException from printed(), fail the test
                // unchecked rather than counting as false.
                throw new RuntimeException(e);
            }
        } while (System.nanoTime() < end);
        return false;
    }

    private void step() {
        try {
            // The real sleep gives the app's worker threads and the server time to run. The looper
            // clock then moves the same 10 ms, so delayed main-thread work fires in step with real
            // time.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so a caller further up can still see the interruption.
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Moves the main looper's clock on at once. */
    public void skip(long millis) {
        // No sleep happens here: only delayed messages on the main looper become due, and
        // background threads get no extra time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Queues an order for a device number as the server's batchPrintOrder does. */
    public void queueOrder(long orderId, String deviceNum) {
        com.alibaba.fastjson.JSONObject p = new com.alibaba.fastjson.JSONObject();
        p.put("deviceId", deviceNum);
        p.put("orderIds", java.util.Collections.singletonList(orderId));
        // Goes through the server's own handler, so the queued entry has the same form as one the
        // server queues itself. Any code other than OK stops the test at once.
        if (!OrderServer.OK.equals(orderServer.call("batchPrintOrder", p).getString("code"))) {
            throw new IllegalStateException("not queued: " + orderId);
        }
    }

    public void click(int viewId) {
        click(activity.findViewById(viewId));
    }

    public void click(View view) {
        view.performClick();
        // Runs whatever the click posted to the main looper, such as showing a dialog, before the
        // caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown fragment of this type, or null. */
    public <T extends Fragment> T dialog(Class<T> type) {
        java.util.List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // A null fragment list counts as empty. The first match that is added and not being
        // removed wins, so a dialog on its way out is not returned.
        for (Fragment f : fragments == null ? new java.util.ArrayList<Fragment>() : fragments) {
            if (type.isInstance(f) && f.isAdded() && !f.isRemoving()) {
                return type.cast(f);
            }
        }
        return null;
    }

    public String printed() throws IOException {
        // Reads the whole file PosPrinter reports as its output and decodes it as UTF-8.
        return new String(Files.readAllBytes(PosPrinter.getOutputFile().toPath()), "UTF-8");
    }

    /** The server's record of a terminal. */
    public com.alibaba.fastjson.JSONObject terminalRecord(String id) {
        synchronized (orderServer) {
            // Linear search by terminalId. The result is null when no record matches.
            for (Object o : orderServer.state().getJSONArray("terminals")) {
                if (id.equals(((com.alibaba.fastjson.JSONObject) o).getString("terminalId"))) {
                    return (com.alibaba.fastjson.JSONObject) o;
                }
            }
        }
        return null;
    }

    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    /** Ends the screen and the polling service's threads, and restores the settings it changed. */
    public void close() {
        // Waits up to 5 s for "xutils-http" threads to end, so requests still in flight finish
        // before the activity goes away. The boolean result is ignored, and close goes on after
        // the timeout anyway.
        until(() -> {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().equals("xutils-http") && t.isAlive()) {
                    return false;
                }
            }
            return true;
        }, 5000);
        // The activity may already be destroyed, for instance after the exit test, so it is torn
        // down only when it is not.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Print threads are flagged as stopped as well as interrupted. Each poll or print thread
        // gets up to 2 s to end, so no single thread can hold close up for longer than that.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof PollingService.PrintThread) {
                ((PollingService.PrintThread) t).setStopped(true);
            }
            if (t instanceof PollingService.PollThread || t instanceof PollingService.PrintThread) {
                t.interrupt();
                try {
                    t.join(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        // Puts back the property values captured when this harness was created.
        restore("robolectric.bindRealServices", bindRealServices);
        restore("pos.printer.output", printerOutput);
    }
}

/*
 * Drives MainActivity end to end against OrderServer through AppHarness. setUp gives each test a
 * fresh harness and tearDown closes it. A test sets the partner, terminal or network, starts the
 * activity and uses until to wait for state that arrives on other threads. Checks look at three
 * sides: views and dialogs in the activity, the server's terminal records and queues, and
 * Robolectric shadows for toasts, alarms, notifications, sounds and started activities. Private
 * fields such as the activity's pollingBinder and the service's fail count are read by reflection.
 */
package com.priberix.printassistant;

import static com.priberix.printassistant.AppHarness.TERMINAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.pos.sdk.printer.PosPrinter;
import com.priberix.printassistant.activity.MipcaActivityCapture;
import com.priberix.printassistant.manager.SoundPlayer;
import com.priberix.printassistant.prefs.PrefsProvider;
import com.priberix.printassistant.printer.PrinterUtil;
import com.priberix.printassistant.service.PollingService;
import com.priberix.printassistant.update.VersionCheckManager;
import com.priberix.printassistant.update.VersionInfo;
import com.priberix.printassistant.view.dialog.CheckUpdateNewDialog;
import com.priberix.printassistant.view.dialog.ChooseAdDeviceDialog;
import com.priberix.printassistant.view.dialog.CodeInputDialog;
import com.priberix.printassistant.view.dialog.CommonDialog;
import com.tormerix.aidl.OnPrinterListener;
import com.tormerix.services.PrinterBinder;
import com.tormerix.services.ScanBinderTest;
import com.tormerix.services.ServiceManager;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The app as it starts, against the order server stand-in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainActivityTest {
    /**
     * Upper bound in milliseconds for each until wait. until returns as soon as its condition
     * holds.
     */
    private static final long WAIT = 10000;
    private AppHarness h;

    @Before
    public void setUp() throws Exception {
        h = new AppHarness();
    }

    @After
    public void tearDown() {
        h.close();
    }

    private String text(int id) {
        return ((TextView) h.activity.findViewById(id)).getText().toString();
    }

    private boolean receiving(String terminal) {
        // The server's flag for the terminal. The record lookup returns null for a terminal the
        // server does not know.
        return h.terminalRecord(terminal).getBooleanValue("receiving");
    }

    private boolean polling() {
        // pollingBinder is null until the service is bound, so polling only counts once the binder
        // exists and reports that it is running.
        PollingService.PrintServiceApi binder = ReflectionHelpers.getField(h.activity, "pollingBinder");
        return binder != null && binder.isRunning();
    }

    private boolean receivingStarted() {
        return receiving(TERMINAL) && polling();
    }

    private static String toast() {
        // Text of the most recent toast, or null when none was shown.
        return ShadowToast.getTextOfLatestToast();
    }

    /** All texts shown by a view tree. */
    private static String texts(View view) {
        // A TextView returns its own text and is not searched further. Other views are searched
        // depth first, with each text followed by a newline.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    private String dialogText(Class<? extends Fragment> type) {
        Fragment dialog = h.dialog(type);
        // Returns "" when the dialog is not shown or has no view yet, so a contains check fails
        // instead of throwing.
        return dialog == null || dialog.getView() == null ? "" : texts(dialog.getView());
    }

    private void typeAndConfirm(View scanInput, String input) {
        ((EditText) scanInput.findViewById(R.id.bc_intputcode)).setText(input);
        h.click(scanInput.findViewById(R.id.bc_confirm));
        // The looper clock moves 1.1 s after each confirm, so repeated calls stay that far apart
        // on the main looper's clock.
        h.skip(1100);
    }

    private int stateImage() {
        // The resource id the state image's drawable was created from, compared with mipmap ids.
        return shadowOf(((ImageView) h.activity.findViewById(R.id.img_state)).getDrawable()).getCreatedFromResId();
    }

    private void pressBack() {
        // Calls onKeyDown directly rather than dispatching a key event, then lets 10 ms of delayed
        // main-thread work run.
        h.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        h.skip(10);
    }

    private void addVersion(int code, String name, byte[] apk) throws Exception {
        // Each version gets its own temp file, and the record points at it by absolute path.
        File file = File.createTempFile("printassistant-" + code, ".apk");
        Files.write(file.toPath(), apk);
        JSONObject v = new JSONObject();
        v.put("versionCode", code);
        v.put("versionName", name);
        v.put("info", "Faster printing");
        v.put("forcedUpdate", false);
        v.put("file", file.getAbsolutePath());
        // versions is shared with the server's threads, so the add is made under the server's
        // lock.
        synchronized (h.orderServer) {
            h.orderServer.state().getJSONArray("versions").add(v);
        }
    }

    @Test
    public void startSetsUpSdkAndShowsTerminalId() throws Exception {
        h.partner(1);
        MainActivity activity = h.start();
        assertSame(h.app, BaseApplication.getInstance());
        assertTrue(h.app.activities.contains(activity));
        assertSame(activity, AppContextHolder.getCurrentActivity());
        assertNotNull(ServiceManager.getInstence().getPrinter());
        assertEquals("Device ID: " + TERMINAL, text(R.id.tv_device_id));
        assertTrue(ShadowLog.getLogsForTag("ApiRequest").stream().noneMatch(l -> l.msg.contains("554555555")));
    }

    /** Start without a network: the failure image, and nothing asked of the server. */
    @Test
    public void startWithoutNetworkShowsFailure() {
        h.partner(1).network(false);
        h.start();
        h.run(500);
        // tv_store stays empty, so no device query has filled the screen.
        assertEquals(R.mipmap.receive_order_fail, stateImage());
        assertFalse(receiving(TERMINAL));
        assertEquals("", text(R.id.tv_store));
    }

    private RecyclerView partnerList() {
        // Rows only exist once RecyclerView is laid out. Measuring it at 480 wide and at most 800
        // high, then laying it out, lets getChildAt find them.
        RecyclerView list = (RecyclerView) h.dialog(ChooseAdDeviceDialog.class).getView().findViewById(R.id.device_recycleview);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        return list;
    }

    /** The partner chooser, then query, receiving and update check; cancel leaves the update. */
    @Test
    public void firstStartChoosesPartner() throws Exception {
        addVersion(2, "2.0", new byte[] {1, 2, 3});
        h.start();
        // No partner is set in this test, so the chooser appears.
        assertTrue(h.until(() -> h.dialog(ChooseAdDeviceDialog.class) != null, WAIT));
        View sure = h.dialog(ChooseAdDeviceDialog.class).getView().findViewById(R.id.relBottomSure);
        // Confirming with nothing chosen shows a toast and leaves the partner at 0.
        h.click(sure);
        assertEquals("Please choose a partner", toast());
        assertEquals(0, PrefsProvider.getChainStoreConfig().isChainStore());

        // The first row stands for partner 1, as the assertion after confirm shows.
        h.click(partnerList().getChildAt(0).findViewById(R.id.root_layout));
        h.click(sure);
        assertEquals(1, PrefsProvider.getChainStoreConfig().isChainStore());
        // Version code 2 was added before start, so the update dialog appears along with the store
        // and receiving.
        assertTrue(h.until(() -> receivingStarted() && text(R.id.tv_store).equals("Store: Sample Market")
                && h.dialog(CheckUpdateNewDialog.class) != null, WAIT));

        // The left button cancels. No background download starts and no installer opens.
        h.click(h.dialog(CheckUpdateNewDialog.class).getView().findViewById(R.id.dialog_left_txt));
        h.run(300);
        assertNull(h.dialog(CheckUpdateNewDialog.class));
        assertFalse(VersionCheckManager.isBackDownloading);
        assertNull(shadowOf(h.app).getNextStartedActivity());
    }

    /** The chooser's rules and the partner choice: a second-partner terminal is served by the partner_ calls. */
    @Test
    public void partnerChoiceSelectsItsCalls() {
        String terminal = "02:00:00:00:00:03";
        h.terminal(terminal);
        h.start();
        assertTrue(h.until(() -> h.dialog(ChooseAdDeviceDialog.class) != null, WAIT));
        View sure = h.dialog(ChooseAdDeviceDialog.class).getView().findViewById(R.id.relBottomSure);
        View others = partnerList().getChildAt(1).findViewById(R.id.root_layout);
        h.click(others);
        // The second row is tapped twice in a row, which leaves nothing chosen, as the toast after
        // confirm shows.
        h.click(partnerList().getChildAt(1).findViewById(R.id.root_layout));
        h.click(sure);
        assertEquals("Please choose a partner", toast());

        // One more tap chooses the second row, which maps to partner 2.
        h.click(partnerList().getChildAt(1).findViewById(R.id.root_layout));
        h.click(sure);
        assertEquals(2, PrefsProvider.getChainStoreConfig().isChainStore());
        assertTrue(h.until(() -> receiving(terminal) && text(R.id.tv_store).equals("Store: Partner Foods"), WAIT));
    }

    @Test
    public void deviceInfoFillsTheScreen() {
        h.partner(1);
        h.start();
        // The device query fills the printer number, store and shop. A bound terminal gets no bind
        // dialog.
        assertTrue(h.until(() -> text(R.id.tv_print_num).equals("Printer No.: P-0001"), WAIT));
        assertEquals("Store: Sample Market", text(R.id.tv_store));
        assertEquals("Shop: Riverside", text(R.id.tv_shop));
        assertNull(h.dialog(CodeInputDialog.class));
    }

    /** A terminal without a device number: the bind dialog opens, receiving and printing are refused. */
    @Test
    public void unboundTerminalOpensBindDialog() {
        // A terminal the seed data holds without a device number.
        String terminal = "02:00:00:00:00:02";
        h.terminal(terminal).partner(1);
        h.start();
        assertTrue(h.until(() -> h.dialog(CodeInputDialog.class) != null, WAIT));
        assertTrue(h.until(() -> ("Device " + terminal + " has no device number").equals(toast()), WAIT));
        assertFalse(receiving(terminal));
        // After the dialog is dismissed, even a valid order number is refused because the terminal
        // has no device id.
        h.dialog(CodeInputDialog.class).dismiss();
        h.skip(10);
        typeAndConfirm(h.activity.findViewById(R.id.bc_bottom_layout), "459081268");
        assertEquals("This terminal has no device ID", toast());
    }

    /** An unknown terminal: the server's errors are shown, and the test print falls back to its text. */
    @Test
    public void unknownTerminalShowsServerErrorAndTestPrintFallsBack() throws Exception {
        h.terminal("02:00:00:00:00:99").partner(1);
        h.start();
        // The server's error message comes back to the user as a toast.
        assertTrue(h.until(() -> "Unknown device 02:00:00:00:00:99".equals(toast()), WAIT));
        h.click(R.id.bc_leftbtn);
        // The test print on an unknown terminal still prints, using the fixed fallback text.
        assertTrue(h.until(() -> h.printed().contains("无法打印设备相关信息"), WAIT));
    }

    /** Tap the device id, bind a number; empty and unknown numbers are refused. */
    @Test
    public void bindDeviceNumber() {
        h.partner(1);
        h.start();
        assertTrue(h.until(this::receivingStarted, WAIT));
        h.click(R.id.tv_device_id);
        assertNotNull(h.dialog(CodeInputDialog.class));
        View input = h.dialog(CodeInputDialog.class).getView().findViewById(R.id.code_input);
        // Each attempt comes at least 1.1 s after the previous one on the main looper's clock, the
        // same spacing typeAndConfirm uses.
        h.skip(1100);
        h.click(input.findViewById(R.id.bc_rightbtn));
        // An empty number is refused without a server call, so the toast is there at once.
        assertEquals("Please enter the device number", toast());

        h.skip(1100);
        ((EditText) input.findViewById(R.id.bc_intputcode)).setText("999");
        h.click(input.findViewById(R.id.bc_rightbtn));
        // 999 reaches the server, which refuses it. The dialog stays open for another try.
        assertTrue(h.until(() -> "Unknown device number 999".equals(toast()), WAIT));
        assertNotNull(h.dialog(CodeInputDialog.class));

        h.skip(1100);
        ((EditText) input.findViewById(R.id.bc_intputcode)).setText("100002");
        h.click(input.findViewById(R.id.bc_rightbtn));
        // A known number closes the dialog, switches the shop to that device's and updates the
        // server's record, and receiving starts again.
        assertTrue(h.until(() -> h.dialog(CodeInputDialog.class) == null && text(R.id.tv_shop).equals("Shop: Hillside"), WAIT));
        assertEquals("100002", h.terminalRecord(TERMINAL).getString("deviceNum"));
        assertTrue(h.until(this::receivingStarted, WAIT));
    }

    /** Start receiving binds and schedules polling with a notification and a sound; stop asks first. */
    @Test
    public void startAndStopReceiving() throws Exception {
        h.partner(1);
        h.start();
        assertTrue(h.until(this::receivingStarted, WAIT));
        assertEquals("Stop receiving", ((TextView) h.activity.findViewById(R.id.bc_rightbtn)).getText().toString());
        AlarmManager alarms = (AlarmManager) h.app.getSystemService(Context.ALARM_SERVICE);
        // Exactly one alarm is scheduled while receiving, and stopping removes it.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        NotificationManager nm = (NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals("Receiving orders", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        ShadowSoundPool sounds = shadowOf((android.media.SoundPool) ReflectionHelpers.getField(SoundPlayer.getInstance(h.app), "soundPool"));
        // Sounds only play once the pool reports the resource as loaded, so the shadow is told the
        // load succeeded.
        sounds.notifyResourceLoaded(R.raw.begin_receive_order, true);
        assertTrue(h.until(() -> sounds.wasResourcePlayed(R.raw.begin_receive_order), WAIT));

        h.click(R.id.bc_rightbtn);
        // Stop first asks for confirmation, and the server still shows the terminal as receiving
        // until the right button confirms.
        assertTrue(dialogText(CommonDialog.class).contains("Stop receiving orders?"));
        assertTrue(receiving(TERMINAL));
        h.click(h.dialog(CommonDialog.class).getView().findViewById(R.id.dialog_right_txt));
        assertTrue(h.until(() -> !receiving(TERMINAL) && !polling(), WAIT));
        assertNull(h.dialog(CommonDialog.class));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertEquals("Start receiving", ((TextView) h.activity.findViewById(R.id.bc_rightbtn)).getText().toString());
    }

    private static int count(String text, String part) {
        // Each search restarts one character past the previous match, so overlapping matches
        // count. For example, "aa" occurs 3 times in "aaaa".
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }

    /** A queued order is pulled and printed once, then dropped from the queue. */
    @Test
    public void pulledOrderPrintsOnce() throws Exception {
        // Queued before start, so the first poll finds the order.
        h.queueOrder(365060901L, "100001");
        h.partner(1);
        h.start();
        assertTrue(h.until(() -> h.printed().contains("Customer: Zhang San"), WAIT));
        // A further 3.5 s lets later polls run, and they would print the order again if it were
        // still queued anywhere.
        h.run(3500);
        assertEquals(1, count(h.printed(), "Customer: Zhang San"));
        assertTrue(h.printed().contains("UHT whole milk 1L"));
        PollingService.PrintServiceApi binder = ReflectionHelpers.getField(h.activity, "pollingBinder");
        assertTrue(binder.getQueue().isEmpty());
        synchronized (h.orderServer) {
            // Besides the binder's queue, the server's queue for the device is empty too, so the
            // pulled order was removed there as well.
            assertTrue(h.orderServer.queue("100001").isEmpty());
        }
    }

    /** A printer that reports at once: every queued command is still sent. */
    @Test
    public void quickPrinterGetsEveryQueuedCommand() {
        h.partner(1);
        h.start();
        assertTrue(h.until(this::receivingStarted, WAIT));
        List<String> sent = new CopyOnWriteArrayList<>();
        // The replacement printer calls onStart and onFinish before print returns. The two offers
        // below then check that a printer which answers at once still gets each job.
        ReflectionHelpers.setField(PrinterUtil.getInstance(), "printer", new PrinterBinder(h.app) {
            @Override
            public void print(String json, Bitmap[] bitmaps, OnPrinterListener listener) {
                sent.add(json);
                listener.onStart();
                listener.onFinish();
            }
        });
        PollingService.PrintServiceApi binder = ReflectionHelpers.getField(h.activity, "pollingBinder");
        // Raw strings go straight into the binder's queue, without going through the server.
        binder.getQueue().offer("first");
        binder.getQueue().offer("second");
        assertTrue(h.until(() -> sent.size() == 2, WAIT));
    }

    /** A printer error shows its dialog and stops receiving (event 1); the job stays queued. */
    @Test
    public void printerErrorShowsDialogAndStopsReceiving() throws Exception {
        // No paper before start, so the first print fails.
        PosPrinter.setHavePaper(false);
        h.queueOrder(365060901L, "100001");
        h.partner(1);
        h.start();
        assertTrue(h.until(() -> dialogText(CommonDialog.class).contains("The printer is out of paper")
                && !receiving(TERMINAL) && !polling(), WAIT));
        PollingService.PrintServiceApi binder = ReflectionHelpers.getField(h.activity, "pollingBinder");
        // The failed job is still in the binder's queue.
        assertEquals(1, binder.getQueue().size());
    }

    /** Ten failed polls stop receiving (event 1); nine do not. */
    @Test
    public void tenFailedPollsStopReceiving() throws Exception {
        h.partner(1);
        h.start();
        assertTrue(h.until(this::receivingStarted, WAIT));
        PollingService service = null;
        // PollThread is an inner class, and its this$0 field leads to the PollingService that owns
        // it.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof PollingService.PollThread) {
                service = ReflectionHelpers.getField(t, "this$0");
            }
        }
        final PollingService polling = service;
        for (int i = 1; i <= 10; i++) {
            // Calls pullPrintData for an unknown terminal directly, so each call fails.
            ReflectionHelpers.callInstanceMethod(polling, "pullPrintData",
                    ReflectionHelpers.ClassParameter.from(String.class, "unknown-terminal"),
                    ReflectionHelpers.ClassParameter.from(boolean.class, false));
            // Expected counts are 1 to 9, then 0 on the tenth call, when receiving stops.
            final int failures = i % 10;
            assertTrue(h.until(() -> (int) ReflectionHelpers.getField(polling, "pollFailCount") == failures, WAIT));
            if (i == 9) {
                // After nine failures, another 300 ms passes and receiving is still on.
                h.run(300);
                assertTrue(receivingStarted());
            }
        }
        assertTrue(h.until(() -> !receiving(TERMINAL) && !polling(), WAIT));
    }

    /** The test print carries the terminal's details. */
    @Test
    public void testPrintShowsTerminalDetails() throws Exception {
        h.partner(1);
        h.start();
        assertTrue(h.until(() -> text(R.id.tv_store).equals("Store: Sample Market"), WAIT));
        h.click(R.id.bc_leftbtn);
        assertTrue(h.until(() -> h.printed().contains("Printer No.: P-0001"), WAIT));
        String page = h.printed();
        // Each line must appear on the printed page. The assertion names the missing line.
        for (String line : new String[] {"Store: Sample Market", "Shop: Riverside", "Device ID: 100001",
                "MAC: " + TERMINAL, "Version: 1.0"}) {
            assertTrue(line, page.contains(line));
        }
    }

    /** A typed order number is queued by the server and printed by the next poll. */
    @Test
    public void printOrderByNumber() {
        h.partner(1);
        h.start();
        assertTrue(h.until(this::receivingStarted, WAIT));
        // The server queues the typed number and the next poll prints that order.
        typeAndConfirm(h.activity.findViewById(R.id.bc_bottom_layout), "459081268");
        assertTrue(h.until(() -> "The order is queued for printing".equals(toast()), WAIT));
        assertTrue(h.until(() -> h.printed().contains("Customer: Li Si"), WAIT));
    }

    /** The checks before printing, in order, and the scan icon only while receiving. */
    @Test
    public void orderNumberChecks() {
        h.partner(1);
        h.start();
        View input = h.activity.findViewById(R.id.bc_bottom_layout);
        assertTrue(h.until(this::receivingStarted, WAIT));
        // The checks in order: an empty input, a non-digit input, then an order the server does
        // not know.
        typeAndConfirm(input, "");
        assertEquals("Please enter an order number", toast());
        typeAndConfirm(input, "12a");
        assertEquals("Please enter a valid order number", toast());
        typeAndConfirm(input, "777");
        assertTrue(h.until(() -> "Unknown order 777".equals(toast()), WAIT));

        h.click(R.id.bc_rightbtn);
        h.click(h.dialog(CommonDialog.class).getView().findViewById(R.id.dialog_right_txt));
        // The server records the stop before its reply reaches the app: wait for the app's state too.
        assertTrue(h.until(() -> !receiving(TERMINAL) && text(R.id.bc_rightbtn).equals("Start receiving"), WAIT));
        h.skip(1100);
        typeAndConfirm(input, "459081268");
        assertEquals("Please start receiving orders first", toast());
        h.click(R.id.iv_zxing_scan);
        assertEquals("Please start receiving orders first", toast());
        // The scan icon starts no activity while receiving is off.
        assertNull(shadowOf(h.activity).getNextStartedActivity());
    }

    /** The scan icon opens the capture screen; the decoded number is printed as a typed one. */
    @Test
    public void scanOrderNumber() throws Exception {
        h.partner(1);
        h.start();
        assertTrue(h.until(this::receivingStarted, WAIT));
        h.click(R.id.iv_zxing_scan);
        Intent intent = shadowOf(h.activity).getNextStartedActivity();
        assertEquals(MipcaActivityCapture.class.getName(), intent.getComponent().getClassName());
        // Camera permission is granted before the capture screen is built, so it can open the
        // camera.
        shadowOf(h.app).grantPermissions(android.Manifest.permission.CAMERA);
        MipcaActivityCapture capture = Robolectric.buildActivity(MipcaActivityCapture.class, intent).setup().get();
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        // One preview frame carrying the number goes through the camera's callback.
        shadowOf(camera).invokePreviewCallback(ScanBinderTest.frame(camera, "459081268"));
        h.skip(10);
        assertTrue(capture.isFinishing());
        // The decoded number lands in the main screen's input and is printed like a typed one.
        assertEquals("459081268", ((EditText) h.activity.findViewById(R.id.bc_intputcode)).getText().toString());
        assertTrue(h.until(() -> h.printed().contains("Customer: Li Si"), WAIT));
    }

    /** A newer version on the server; update downloads it and opens the installer. */
    @Test
    // a class loader of its own: FILE_PATH and FileProvider's roots are both fixed at first use, in this test's folders
    @Config(instrumentedPackages = "com.priberix.printassistant.update")
    public void updateDownloadsAndInstalls() throws Exception {
        byte[] apk = new byte[50000];
        // A seeded Random gives 50000 repeatable bytes, so the download can be compared byte for
        // byte.
        new java.util.Random(7).nextBytes(apk);
        addVersion(3, "3.0", apk);
        // External storage is reported as mounted for this test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        h.partner(1);
        h.start();
        assertTrue(h.until(() -> h.dialog(CheckUpdateNewDialog.class) != null, WAIT));
        assertTrue(dialogText(CheckUpdateNewDialog.class).contains("New version 3.0"));
        h.click(h.dialog(CheckUpdateNewDialog.class).getView().findViewById(R.id.dialog_right_txt));
        assertEquals("Downloading the update…", toast());
        File downloaded = new File(VersionCheckManager.FILE_PATH, VersionCheckManager.APK_NAME);
        List<Intent> started = new ArrayList<>();
        // getNextStartedActivity removes each intent it returns, so the first one seen is kept in
        // a list for the checks below.
        assertTrue(h.until(() -> {
            Intent next = shadowOf(h.app).getNextStartedActivity();
            if (next != null) {
                started.add(next);
            }
            return !started.isEmpty();
        }, WAIT));
        assertEquals(Intent.ACTION_VIEW, started.get(0).getAction());
        assertEquals("application/vnd.android.package-archive", started.get(0).getType());
        assertTrue(Arrays.equals(apk, Files.readAllBytes(downloaded.toPath())));
        // The download lands under the app's private files folder, not on external storage.
        assertTrue(downloaded.getPath().startsWith(h.app.getFilesDir().getPath()));
        // the installer is lent read access to the private file
        assertEquals("content", started.get(0).getData().getScheme());
        assertTrue((started.get(0).getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Querying the content URI shows the provider serves the whole file: its size matches the
        // bytes written.
        try (Cursor c = h.app.getContentResolver().query(started.get(0).getData(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(apk.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertNull(h.dialog(CheckUpdateNewDialog.class));
    }

    /** A version without the forced-update field shows its download progress. */
    @Test
    public void updateProgressWithoutForcedField() {
        h.partner(1);
        h.start();
        VersionCheckManager manager = new VersionCheckManager(h.activity);
        // The version info is parsed from JSON that has no forcedUpdate field.
        ReflectionHelpers.setField(manager, "versionInfo", JSONObject.parseObject("{\"versionName\":\"3.0\"}", VersionInfo.class));
        ((Handler) ReflectionHelpers.getField(manager, "downloadHandler")).obtainMessage(VersionCheckManager.DOWNLOAD, 40).sendToTarget();
        h.skip(10);
        NotificationManager nm = (NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("40%", shadowOf(nm).getNotification(1111).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** Losing the network stops polling and shows the failure image; getting it back re-queries and restarts. */
    @Test
    public void networkChangeStopsAndRestarts() throws Exception {
        h.partner(1);
        h.start();
        assertTrue(h.until(this::receivingStarted, WAIT));
        h.network(false);
        // Changing the shadow alone tells the app nothing, so the connectivity broadcast is sent
        // by hand.
        h.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(h.until(() -> !polling() && stateImage() == R.mipmap.receive_order_fail, WAIT));
        synchronized (h.orderServer) {
            // The shop name changes on the server while the app is offline, so the new name on
            // screen proves the app queried again after reconnecting.
            h.orderServer.state().getJSONArray("devices").getJSONObject(0).put("erpStoreName", "Riverside North");
        }
        h.network(true);
        h.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(h.until(() -> polling() && text(R.id.tv_shop).equals("Shop: Riverside North"), WAIT));
        h.queueOrder(365060901L, "100001");
        assertTrue(h.until(() -> h.printed().contains("Customer: Zhang San"), WAIT));
        // Another 2.5 s confirms that polling after the restart prints the order just once.
        h.run(2500);
        assertEquals(1, count(h.printed(), "Customer: Zhang San"));
    }

    /** Exit in a process other than the main one, which never made the activity list. */
    @Test
    public void finishAllWithoutActivityList() {
        // A null list stands for a process that never built the activity list, and
        // finishAllActivities must leave it null.
        h.app.activities = null;
        h.app.finishAllActivities();
        assertNull(h.app.activities);
    }

    /** Exit: refused while receiving; asks while jobs are queued; a second press within 2 s exits. */
    @Test
    public void exitRules() throws Exception {
        h.partner(1);
        h.start();
        assertTrue(h.until(this::receivingStarted, WAIT));
        pressBack();
        assertTrue(dialogText(CommonDialog.class).contains("Stop receiving orders before exiting"));
        // Right button dismisses the refusal dialog; receiving continues.
        h.click(h.dialog(CommonDialog.class).getView().findViewById(R.id.dialog_right_txt));

        // With no paper, the queued order fails to print, which stops receiving and leaves a job
        // in the queue.
        PosPrinter.setHavePaper(false);
        h.queueOrder(365060901L, "100001");
        assertTrue(h.until(() -> !receiving(TERMINAL) && !polling(), WAIT));
        // Closes the printer-error dialog.
        h.click(h.dialog(CommonDialog.class).getView().findViewById(R.id.dialog_right_txt));
        // The title's right button leads to the same exit question as back.
        h.click(R.id.right_title_txt);
        assertTrue(dialogText(CommonDialog.class).contains("Print jobs are still queued. Exit anyway?"));
        // The left button keeps the app open and closes the dialog.
        h.click(h.dialog(CommonDialog.class).getView().findViewById(R.id.dialog_left_txt));
        assertNull(h.dialog(CommonDialog.class));
        pressBack();
        assertTrue(dialogText(CommonDialog.class).contains("Print jobs are still queued. Exit anyway?"));
        // Confirming once only shows a toast; the activity keeps running.
        h.click(h.dialog(CommonDialog.class).getView().findViewById(R.id.dialog_right_txt));
        assertEquals("Press again to exit", toast());
        assertFalse(h.activity.isFinishing());

        // Only short skips have passed since the first confirm, so this second press falls inside
        // the 2 s window.
        pressBack();
        SecurityManager before = System.getSecurityManager();
        int[] exitStatus = {-1};
        // Permits everything but exit, which records the status and throws instead, so System.exit
        // does not end the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            h.click(h.dialog(CommonDialog.class).getView().findViewById(R.id.dialog_right_txt));
        } catch (SecurityException expected) {
            // System.exit, refused here so the test run goes on
        } finally {
            // The earlier security manager comes back even when the exit exception was thrown.
            System.setSecurityManager(before);
        }
        // Status 0 was passed to System.exit, the activity is finishing and the activity list is
        // emptied.
        assertEquals(0, exitStatus[0]);
        assertTrue(h.activity.isFinishing());
        assertTrue(h.app.activities.isEmpty());
    }
}

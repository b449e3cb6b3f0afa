/*
 * Robolectric tests that drive PrinterBinder and compare the lines written to the file named by
 * the pos.printer.output property, one command per line between PAGE and END PAGE, with the
 * bitmaps saved under dir, which are decoded back with ZXing. Each test starts the shared
 * singletons, builds a fresh binder, sends a JSON spos template or buffered text and images, and
 * then waits on an Events latch for finish or error. Some tests switch ServiceManager to the print
 * library path, where codes become raw accessory frames collected in PosAccessoryManager.rawCmds.
 * That flag lives in a singleton, so those tests reset it in finally. The static paper and fault
 * flags of PosPrinter are reset around every test.
 */
package com.tormerix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.printer.PosPrinter;
import com.tormerix.aidl.OnPrinterListener;
import com.tormerix.define.PrinterInfo;
import com.tormerix.language.LanguageUtils;
import com.tormerix.log.LogUtil;
import com.tormerix.print.DataCollecter;
import com.tormerix.printService.PrintJsonFactory;
import com.tormerix.printService.PrintParams;
import com.tormerix.printService.PrintService;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.SaveBitmap;
import com.tormerix.verify.DataVerify;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrinterBinderTest {
    /**
     * Each test gets a fresh output file, so lines left by an earlier test never reach printed().
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File output;
    private PrinterBinder printer;
    /**
     * Directory where the binder saves code and image bitmaps; the expected BMP lines and the
     * decode calls build their paths from it.
     */
    private String dir;

    /** Records the listener calls; done when the job finishes or fails. */
    static class Events implements OnPrinterListener {
        /**
         * Synchronized because the job adds entries while the test thread reads the list.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        /**
         * A count of one lets the first finish or error release await; any later call is still
         * added to calls, which accessoryErrorEndsJobOnce checks.
         */
        final CountDownLatch done = new CountDownLatch(1);

        public void onStart() {
            calls.add("start");
        }

        public void onFinish() {
            calls.add("finish");
            done.countDown();
        }

        public void onError(int code, String msg) {
            calls.add("error " + code);
            done.countDown();
        }

        /**
         * Fails after 10 s instead of hanging when neither finish nor error arrives. It returns
         * the live list, so entries added afterwards still show in it.
         */
        List<String> await() throws InterruptedException {
            assertTrue("no end of job", done.await(10, TimeUnit.SECONDS));
            return calls;
        }
    }

    @Before
    public void setUp() throws Exception {
        output = tmp.newFile("printer.txt");
        // Set before the binder is built and before any print, so every page command goes to this
        // test's file.
        System.setProperty("pos.printer.output", output.getPath());
        // Paper present and fault 0 is the state in which jobs succeed; the error test changes
        // both.
        PosPrinter.setHavePaper(true);
        PosPrinter.setFault(0);
        // the setup ServiceManager.init runs before it builds the binders
        Context context = RuntimeEnvironment.getApplication();
        LanguageUtils.getInstanse().init(context);
        DataVerify.getInstance().init();
        DataCollecter.init();
        GlobalTransData.getInstance().init(context);
        printer = new PrinterBinder(context);
        dir = Environment.getExternalStorageDirectory().getPath() + "/com.android.cuppos_aidl/sign/sign/";
    }

    @After
    public void tearDown() {
        // Property and static flags would otherwise leak into the next test in the same JVM.
        System.clearProperty("pos.printer.output");
        PosPrinter.setHavePaper(true);
        PosPrinter.setFault(0);
    }

    /**
     * One list entry per written line, read as UTF-8.
     */
    private List<String> printed() throws Exception {
        return Files.readAllLines(output.toPath(), StandardCharsets.UTF_8);
    }

    private static String decode(String path) throws Exception {
        return decode(ImageIO.read(new File(path)));
    }

    private static String decode(BufferedImage img) throws Exception {
        // Packs the whole image row by row with a stride of width. A missing or unreadable code
        // makes decode throw, which fails the test.
        int[] rgb = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(img.getWidth(), img.getHeight(), rgb)))).getText();
    }

    @Test
    public void printsJsonTemplateInOrder() throws Exception {
        // Sizes are given as strings here and as numbers in the next test; both parse the same
        // way. The expected lines give worked mappings: text size 2 is size=18, center is align=1,
        // bold is effect=1. The size 2, height 2 barcode is 256x90 and the size 4 QR code is
        // 232x232. Code file names end with the item's zero-based place in the spos list (ywm1,
        // ewm2).
        String json = "{\"spos\":["
                + "{\"content-type\":\"txt\",\"content\":\"Order 42\",\"size\":\"2\",\"position\":\"center\",\"bold\":\"1\",\"height\":\"-1\"},"
                + "{\"content-type\":\"one-dimension\",\"content\":\"20261217001\",\"size\":\"2\",\"position\":\"left\",\"height\":\"2\"},"
                + "{\"content-type\":\"two-dimension\",\"content\":\"https://example.org/o/42\",\"size\":\"4\",\"position\":\"right\"}]}";
        Events events = new Events();
        printer.print(json, null, events);

        assertEquals(Arrays.asList("start", "finish"), events.await());
        // The last line is the feed tail, three escaped line breaks. It takes the alignment of the
        // last item (right) and the effect of the last text item (bold).
        assertEquals(Arrays.asList("PAGE",
                "TEXT size=18 align=1 effect=1 |Order 42",
                "BMP align=0 " + dir + "ywm1.bmp 256x90",
                "BMP align=2 " + dir + "ewm2.bmp 232x232",
                "TEXT size=18 align=2 effect=1 |\\n\\n\\n",
                "END PAGE"), printed());
        assertEquals("20261217001", decode(dir + "ywm1.bmp"));
        assertEquals("https://example.org/o/42", decode(dir + "ewm2.bmp"));
    }

    @Test
    public void templateItemTypesSizesAndAlignments() throws Exception {
        // Further mappings: sizes 1 and 3 give 12 and 24; align-right is align=2; italic is
        // effect=2 and bold plus italic is effect=3. The video item is dropped but still counts in
        // the positions, so the codes become ywm4, ywm5 and ewm6. The jpg item prints the first
        // bitmap passed in, 100x60 in, 96x56 out.
        String json = "{\"spos\":["
                + "{\"content-type\":\"txt\",\"content\":\"small\",\"size\":1,\"position\":\"left\"},"
                + "{\"content-type\":\"txt\",\"content\":\"big\",\"size\":3,\"position\":\"align-right\",\"italic\":1},"
                + "{\"content-type\":\"txt\",\"content\":\"mid\",\"size\":2,\"position\":\"center\",\"bold\":1,\"italic\":1},"
                + "{\"content-type\":\"video\",\"content\":\"skipped\",\"size\":2,\"position\":\"left\"},"
                + "{\"content-type\":\"one-dimension\",\"content\":\"ABC-123\",\"size\":3,\"position\":\"left\"},"
                + "{\"content-type\":\"one-dimension\",\"content\":\"12345678\",\"size\":1,\"position\":\"center\",\"height\":-1},"
                + "{\"content-type\":\"two-dimension\",\"content\":\"level five\",\"size\":5,\"position\":\"right\"},"
                + "{\"content-type\":\"jpg\",\"content\":\"\",\"position\":\"center\"}]}";
        Bitmap logo = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.BLACK);
        // Raises the tail from three line breaks to five in this job's expected output.
        printer.printBottomFeedLine(2);
        Events events = new Events();
        printer.print(json, new Bitmap[]{logo}, events);

        assertEquals(Arrays.asList("start", "finish"), events.await());
        // The barcode at size 3 spans the full 384 dots, and the size 1 barcode with height -1 is
        // 128x70. The QR code at size 5 is 264x264.
        assertEquals(Arrays.asList("PAGE",
                "TEXT size=12 align=0 effect=0 |small",
                "TEXT size=24 align=2 effect=2 |big",
                "TEXT size=18 align=1 effect=3 |mid",
                "BMP align=0 " + dir + "ywm4.bmp 384x70",
                "BMP align=1 " + dir + "ywm5.bmp 128x70",
                "BMP align=2 " + dir + "ewm6.bmp 264x264",
                "BMP align=1 " + dir + "jpg1.bmp 96x56",
                "TEXT size=18 align=1 effect=3 |\\n\\n\\n\\n\\n",
                "END PAGE"), printed());
        assertEquals("ABC-123", decode(dir + "ywm4.bmp"));
        assertEquals("level five", decode(dir + "ewm6.bmp"));
    }

    @Test
    public void printNoFeedTextAndPaperSteps() throws Exception {
        Events events = new Events();
        // Set to 3 to show that printNoFeed leaves out the tail anyway.
        printer.printBottomFeedLine(3);
        printer.printNoFeed("{\"spos\":[{\"content-type\":\"txt\",\"content\":\"no tail\",\"size\":2,\"position\":\"right\"}]}",
                null, events);
        assertEquals(Arrays.asList("start", "finish"), events.await());
        // Prints straight away as its own page. It takes size 18 and right alignment from the
        // template just printed, where a fresh binder gives size 24 (see listsAndSelectsPrinters).
        printer.printText("direct");
        printer.PrintStep(2);
        // A black-mark step returns 0 and is logged as FEED 1 black=1.
        assertEquals(0, printer.PrintStepByBlackTag(1, 1));
        assertEquals(Arrays.asList(
                "PAGE", "TEXT size=18 align=2 effect=0 |no tail", "END PAGE",
                "PAGE", "TEXT size=18 align=2 effect=0 |direct", "END PAGE",
                "PAGE", "FEED 2", "END PAGE",
                "PAGE", "FEED 1 black=1", "END PAGE"), printed());
    }

    @Test
    public void buffersTextAndImagesUntilBeginPrint() throws Exception {
        Bitmap mark = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        // A blank 64x32 bitmap saved under dir so that addBitMap has a real file to load.
        SaveBitmap.saveBmp(mark, "mark.bmp");
        // Empties the buffer first, so only the two entries added below are printed.
        printer.cleanCache();
        printer.setFontSize(24);
        printer.addText("first line\n");
        printer.addBitMap(dir + "mark.bmp");
        // Adding text or images writes nothing; output starts only with beginPrint.
        assertEquals(0, output.length());

        Events events = new Events();
        printer.beginPrint(events);
        assertEquals(Arrays.asList("start", "finish"), events.await());
        assertEquals(Arrays.asList("PAGE",
                "TEXT size=24 align=0 effect=0 |first line\\n",
                "BMP align=0 " + dir + "mark.bmp 64x32",
                "END PAGE"), printed());
    }

    /** With the vendor print library, codes are rasterised here and sent as 0x32 frames of 20 dot lines. */
    @Test
    public void printsCodesAsRasterFramesWithPrintLibrary() throws Exception {
        // Selects the print library path with the normal font; the finally block restores the flag
        // for later tests.
        ServiceManager.getInstence().setPrintLibExist(true);
        GlobalTransData.getInstance().setSpecialFont(false);
        // Test double that keeps every raw frame sent to the accessory; cleared so only this job's
        // frames are counted.
        List<byte[]> sent = PosAccessoryManager.getDefault().rawCmds;
        sent.clear();
        try {
            Events events = new Events();
            printer.print("{\"spos\":["
                    + "{\"content-type\":\"one-dimension\",\"content\":\"20261217001\",\"size\":2,\"position\":\"left\",\"height\":2},"
                    + "{\"content-type\":\"two-dimension\",\"content\":\"raster\",\"size\":4,\"position\":\"center\"}]}",
                    null, events);
            assertEquals(Arrays.asList("start", "finish"), events.await());
        } finally {
            ServiceManager.getInstence().setPrintLibExist(false);
        }
        // (90 + 10) + (232 + 10) lines at line space 10: 17 frames of 20 lines and one of 2
        assertEquals(18, sent.size());
        // 384 dots wide (48 bytes per row) and 342 rows: 100 for the barcode plus spacing and 242
        // for the QR code plus spacing.
        BufferedImage page = new BufferedImage(384, 342, BufferedImage.TYPE_INT_RGB);
        int row = 0;
        for (byte[] frame : sent) {
            // Byte 4 holds command 0x32, the low 7 bits of byte 5 give the row count, and rows
            // start at byte 6. Pixels are packed MSB first with a set bit meaning black; for
            // example, x = 10 of row r is bit 5 of byte 6 + r*48 + 1.
            assertEquals(0x32, frame[4]);
            int rows = frame[5] & 0x7F;
            for (int r = 0; r < rows; r++, row++) {
                for (int x = 0; x < 384; x++) {
                    boolean black = (frame[6 + r * 48 + x / 8] >> (7 - x % 8) & 1) != 0;
                    page.setRGB(x, row, black ? 0 : 0xFFFFFF);
                }
            }
        }
        assertEquals(342, row);
        // Decoding each band from its own rows shows that the frames carry the codes in template
        // order.
        assertEquals("20261217001", decode(page.getSubimage(0, 0, 384, 100)));
        assertEquals("raster", decode(page.getSubimage(0, 100, 384, 242)));
    }

    @Test
    public void listsAndSelectsPrinters() throws Exception {
        // One built-in printer with id 0, so index 1 is refused and index 0 accepted.
        assertEquals(1, printer.getPrinterNum());
        List<PrinterInfo> list = printer.getPrinterInfo();
        assertEquals(1, list.size());
        assertEquals("Built-in thermal printer", list.get(0).getName());
        assertFalse(printer.selectPosPrinter(1));
        assertTrue(printer.selectPosPrinter(0));
        assertEquals(0, printer.getPrinterInfoForNow().getId());
        printer.printText("after select");
        // The single page shows that selecting a printer writes nothing by itself.
        assertEquals(Arrays.asList("PAGE", "TEXT size=24 align=0 effect=0 |after select", "END PAGE"), printed());
    }

    @Test
    public void reportsPrinterErrorsToListener() throws Exception {
        String json = "{\"spos\":[{\"content-type\":\"txt\",\"content\":\"x\",\"size\":2,\"position\":\"left\"}]}";
        PosPrinter.setHavePaper(false);
        assertFalse(printer.queryIfHavePaper());
        // Pairs of fault value and expected error code. In the first pair, fault 0 with the paper
        // flag off gives -40002; the other pairs keep paper and set a fault.
        int[][] cases = {{0, -40002}, {5, -40003}, {6, -40005}, {8, -40006}};
        for (int[] c : cases) {
            PosPrinter.setHavePaper(c[0] != 0);
            PosPrinter.setFault(c[0]);
            Events events = new Events();
            printer.print(json, null, events);
            assertEquals(Arrays.asList("start", "error " + c[1]), events.await());
        }
        // Each failed job is refused before any page is written.
        assertEquals(0, output.length());
        PosPrinter.setHavePaper(true);
        assertTrue(printer.queryIfHavePaper());
    }

    /** Dark red (128,0,0) has a luminance of 38, well under the threshold of 95: it prints black. */
    @Test
    public void darkRedRasterisesBlack() {
        Bitmap bmp = Bitmap.createBitmap(8, 1, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.rgb(128, 0, 0));
        // Eight black pixels pack into one byte, so the first byte is 0xFF.
        assertEquals((byte) 0xFF, DataCollecter.getBmpPrintData(bmp, new PrintParams(1, DataCollecter.LEFT, 0))[0]);
    }

    /** On the PrintService path a page without items still ends with finish. */
    @Test
    public void emptyPageFinishesOnPrintServicePath() throws Exception {
        ServiceManager.getInstence().setPrintLibExist(true);
        GlobalTransData.getInstance().setSpecialFont(false);
        try {
            Events events = new Events();
            // An empty spos list.
            printer.print("{\"spos\":[]}", null, events);
            assertEquals(Arrays.asList("start", "finish"), events.await());
        } finally {
            ServiceManager.getInstence().setPrintLibExist(false);
        }
    }

    @Test
    public void malformedJsonIsRefused() throws Exception {
        Events events = new Events();
        // Truncated JSON gets an error without a start, unlike the printer faults, which start
        // first.
        printer.print("{\"spos\":[", null, events);
        assertEquals(Arrays.asList("error -40005"), events.await());
    }

    /** The printer reports an error on the last chunk and answers it 300 ms late: one error, no finish. */
    @Test
    public void accessoryErrorEndsJobOnce() throws Exception {
        ServiceManager.getInstence().setPrintLibExist(true);
        GlobalTransData.getInstance().setSpecialFont(false);
        final PosAccessoryManager acc = PosAccessoryManager.getDefault();
        // On each raw command answer it sends a one-byte frame that raises onError and then blocks
        // for 300 ms. This lets a late answer follow the error.
        PosAccessoryManager.EventListener late = new PosAccessoryManager.EventListener() {
            public void onError(PosAccessoryManager m, int cmd, int status) {
            }

            public void onInfo(PosAccessoryManager m, int cmd, int ret) {
            }

            public void onTransmitRawCmdRet(PosAccessoryManager m, byte[] ret) {
                acc.transmitRawCmd(false, new byte[]{0}, null);     // a bad frame: onError
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        PrintService.getInstance().setPrintGray(0);     // drops its listener; the job adds it again after ours
        acc.registerListener(late);
        try {
            Events events = new Events();
            printer.print("{\"spos\":[{\"content-type\":\"jpg\",\"position\":\"left\"}]}",
                    new Bitmap[]{Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)}, events);
            // The extra 500 ms gives a late finish or a second error time to land before the list
            // is checked directly.
            events.await();
            Thread.sleep(500);
            assertEquals(Arrays.asList("start", "error -40005"), events.calls);
        } finally {
            acc.unregisterListener(late);
            ServiceManager.getInstence().setPrintLibExist(false);
        }
    }

    /** Two template jobs sent together: each page holds its own job's entries, once. */
    @Test
    public void jobsSentTogetherPrintTheirOwnEntries() throws Exception {
        // Each job stops at its Start printing data log line until the other has reached it too,
        // or for at most 1 s. This forces the two jobs to overlap.
        final CountDownLatch queued = new CountDownLatch(2);
        PrintStream log = ShadowLog.stream;
        ShadowLog.stream = new PrintStream(System.out) {
            @Override
            public void println(String line) {
                if (line.contains("Start printing data")) { // a job has queued its entries; wait for the other
                    queued.countDown();
                    try {
                        queued.await(1, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                    }
                }
            }
        };
        // The hook in ShadowLog only sees the message while logging is on; the finally block turns
        // it off and restores the stream.
        LogUtil.openLog();
        Events events = new Events();
        try {
            printer.print("{\"spos\":[{\"content-type\":\"txt\",\"content\":\"A\",\"size\":2,\"position\":\"left\"}]}", null, events);
            printer.printNoFeed("{\"spos\":[{\"content-type\":\"txt\",\"content\":\"B\",\"size\":2,\"position\":\"left\"}]}", null, events);
            // Polls for up to 5 s (100 x 50 ms) until both finishes are in. The copy lets
            // frequency iterate without racing the job threads.
            for (int i = 0; i < 100 && Collections.frequency(new ArrayList<>(events.calls), "finish") < 2; i++) {
                Thread.sleep(50);
            }
        } finally {
            LogUtil.closeLog();
            ShadowLog.stream = log;
        }
        String pages = String.join("\n", printed());
        // Seven lines: four for job A with its feed tail and three for job B, which has none.
        // contains is used because either page may come first.
        assertEquals(pages, 7, printed().size());
        assertTrue(pages, pages.contains("PAGE\nTEXT size=18 align=0 effect=0 |A\nTEXT size=18 align=0 effect=0 |\\n\\n\\n\nEND PAGE"));
        assertTrue(pages, pages.contains("PAGE\nTEXT size=18 align=0 effect=0 |B\nEND PAGE"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // where decodeFile gives null for a missing file
    public void missingImageFileIsLeftOut() throws Exception {
        printer.cleanCache();
        printer.addBitMap(dir + "missing.bmp");
        printer.addText("text\n");
        // The buffer holds only the text, since the missing file added nothing.
        assertEquals("text\n", GlobalTransData.getInstance().vData.printStr);
        Events events = new Events();
        printer.beginPrint(events);
        assertEquals(Arrays.asList("start", "finish"), events.await());
        assertEquals(Arrays.asList("PAGE", "TEXT size=24 align=0 effect=0 |text\\n", "END PAGE"), printed());
    }
}

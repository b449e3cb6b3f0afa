/* Stand-in for the terminal's printer SDK (com.pos.sdk.printer.PosPrinter): one built-in 384-dot printer.
 * It keeps what is added to its page; print() appends the page (text entries with their size, align and
 * effect, and image files with their path and BMP size) to the file named by the system property
 * "pos.printer.output" (default <java.io.tmpdir>/pos-printer-output.txt), then reports the state to its
 * listener from another thread after a short delay. Paper and faults are set with setHavePaper / setFault. */
package com.pos.sdk.printer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PosPrinter {
    private static volatile boolean havePaper = true;
    private static volatile int fault = 0;
    private final List<String> page = new ArrayList<String>();
    private final Parameters parameters = new Parameters();
    private EventListener listener;
    private volatile int state = 1;

    public interface EventListener {
        void onError(PosPrinter printer, int error, int data);
        void onInfo(PosPrinter printer, int info, int data);
        void onCursorChanged(PosPrinter printer, int oldPosition, int newPosition, int oldLine, int newLine);
    }

    public static class Parameters {
        private int fontSize = 24, fontEffet, printAlign, lineSpace, printGray, printStepByKeyStroke = 1;
        private String fontName;

        public int getFontSize() { return fontSize; }
        public void setFontSize(int size) { fontSize = size; }
        public int getFontEffet() { return fontEffet; }
        public void setFontEffet(int effect) { fontEffet = effect; }
        public int getPrintAlign() { return printAlign; }
        public void setPrintAlign(int align) { printAlign = align; }
        public int getLineSpace() { return lineSpace; }
        public void setLineSpace(int space) { lineSpace = space; }
        public void setFontName(String name) { fontName = name; }
        public void setPrintGray(int gray) { printGray = gray; }
        public void setPrintStepByKeyStroke(int step) { printStepByKeyStroke = step; }

        private void copyFrom(Parameters p) {
            fontSize = p.fontSize; fontEffet = p.fontEffet; printAlign = p.printAlign; lineSpace = p.lineSpace;
            printGray = p.printGray; printStepByKeyStroke = p.printStepByKeyStroke; fontName = p.fontName;
        }
    }

    /** Sets whether paper is loaded. */
    public static void setHavePaper(boolean paper) { havePaper = paper; }

    /** Makes the next prints end in this state (5 overheat, 6 other, 8 no battery); 0 clears it. */
    public static void setFault(int state) { fault = state; }

    public static File getOutputFile() {
        return new File(System.getProperty("pos.printer.output",
                new File(System.getProperty("java.io.tmpdir"), "pos-printer-output.txt").getPath()));
    }

    public static int getNumberOfPrinters() { return 1; }

    public static int getPrinterInfo(int index, PosPrinterInfo info) {
        if (index != 0 || info == null) {
            return -1;
        }
        info.mType = 0;
        info.mName = "Built-in thermal printer";
        info.mAddress = "";
        info.mPixelX = 384;
        info.mHavePaper = havePaper ? 1 : 0;
        return 0;
    }

    public static PosPrinter open(int index) {
        return index == 0 ? new PosPrinter() : null;
    }

    public void release() { listener = null; }

    public void setOnEventListener(EventListener l) { listener = l; }

    public Parameters getParameters() {
        Parameters p = new Parameters();
        p.copyFrom(parameters);
        return p;
    }

    public void setParameters(Parameters p) { parameters.copyFrom(p); }

    public synchronized void cleanCache() { page.clear(); }

    public synchronized int addTextToCurCache(String text) {
        page.add(textEntry(text));
        return 0;
    }

    public synchronized int addBmpToCurCache(String path) {
        int[] size = bmpSize(path);
        if (size == null) {
            return -1;
        }
        page.add("BMP align=" + parameters.printAlign + " " + path + " " + size[0] + "x" + size[1]);
        return 0;
    }

    public int printText(String text) { return printLine(textEntry(text)); }

    public int setPrintCtrlFeed(int lines) { return printLine("FEED " + lines); }

    public int setPrintCtrlFeed(int lines, int blackTag) { return printLine("FEED " + lines + " black=" + blackTag); }

    public int setPrintCtrlFeed(int lines, int blackTag, int max) {
        return printLine("FEED " + lines + " black=" + blackTag + " max=" + max);
    }

    public int getPrintStateInfo(PosPrintStateInfo info) {
        info.mState = state;
        return 0;
    }

    public int print() {
        final List<String> lines;
        synchronized (this) {
            lines = new ArrayList<String>(page);
            page.clear();
        }
        state = 3;
        final int end = !havePaper ? 4 : fault != 0 ? fault : (write(lines) ? 1 : 6);
        final EventListener l = listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ignored) {
                }
                state = end;
                if (l != null) {
                    l.onInfo(PosPrinter.this, end, 0);
                }
            }
        }).start();
        return 0;
    }

    private String textEntry(String text) {
        return "TEXT size=" + parameters.fontSize + " align=" + parameters.printAlign + " effect="
                + parameters.fontEffet + " |" + text.replace("\n", "\\n");
    }

    /** Prints one entry at once, outside the page. */
    private int printLine(String line) {
        if (!havePaper) {
            return -1;
        }
        return write(Collections.singletonList(line)) ? 0 : -1;
    }

    private static synchronized boolean write(List<String> lines) {
        StringBuilder sb = new StringBuilder("PAGE\n");
        for (String l : lines) {
            sb.append(l).append('\n');
        }
        sb.append("END PAGE\n");
        try (FileOutputStream out = new FileOutputStream(getOutputFile(), true)) {
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Width and height from a BMP file's header, or null if it is not a readable BMP. */
    private static int[] bmpSize(String path) {
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            byte[] h = new byte[26];
            f.readFully(h);
            if (h[0] != 'B' || h[1] != 'M') {
                return null;
            }
            return new int[]{le32(h, 18), Math.abs(le32(h, 22))};
        } catch (IOException e) {
            return null;
        }
    }

    private static int le32(byte[] b, int o) {
        return (b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8 | (b[o + 2] & 0xFF) << 16 | b[o + 3] << 24;
    }
}

/* Stand-in for the terminal's serial port device (com.odm.tty.TtyDevice, a native tty driver): a loopback
 * port that keeps the bytes written to it and hands them back to ttyRead. */
package com.odm.tty;

import java.io.ByteArrayOutputStream;

public class TtyDevice {
    private final String path;
    private boolean opened;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public TtyDevice(String path) {
        this.path = path;
    }

    public boolean isOpened() {
        return opened;
    }

    public int ttyOpen(int flags) {
        if (path == null || path.isEmpty()) {
            return -1;
        }
        opened = true;
        return 0;
    }

    public int ttyInit(int baudrate, byte databit, byte stopbit, byte parity) {
        if (!opened || baudrate <= 0 || databit < 5 || databit > 8 || stopbit < 1 || stopbit > 2) {
            return -1;
        }
        return 0;
    }

    public int ttyUsbInit(boolean usb) {
        return opened ? 0 : -1;
    }

    public synchronized int ttyRead(byte[] buf) {
        if (!opened) {
            return -1;
        }
        byte[] data = pending.toByteArray();
        int n = Math.min(buf.length, data.length);
        System.arraycopy(data, 0, buf, 0, n);
        pending.reset();
        pending.write(data, n, data.length - n);
        return n;
    }

    public synchronized int ttyWrite(byte[] data) {
        if (!opened) {
            return -1;
        }
        pending.write(data, 0, data.length);
        return data.length;
    }

    public int ttyClose() {
        if (!opened) {
            return -1;
        }
        opened = false;
        return 0;
    }
}

package com.tormerix.printService;

/**
 * A block of raster data, 48 bytes per dot line.
 */
public class PrintStackBean {
    private final byte[] data;
    private final int line;

    public PrintStackBean(byte[] data, int line) {
        this.data = data;
        this.line = line;
    }

    public int getLine() {
        return line;
    }

    public byte[] getData() {
        return data;
    }
}

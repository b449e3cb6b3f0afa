package com.tormerix.printService;

/**
 * A chunk handed out by PrintStack: status 1 more follow, 2 last chunk, 0 nothing ready yet.
 */
public class PrintStatusBean {
    private final byte[] data;
    private final int status;

    public PrintStatusBean(byte[] data, int status) {
        this.data = data;
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public byte[] getData() {
        return data;
    }
}

/*
 * A plain holder of one printer's type, name, MAC address and id, with no checks. Its fields stay
 * 0 or null until they are set.
 */
package com.tormerix.define;

/**
 * 打印机信息
 */
public class PrinterInfo {
    private int type;
    private String name;
    private String mac;
    private int id;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}

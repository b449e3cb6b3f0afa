/*
 * Holds four public int margins; the constructor takes them in left, top, right, bottom order.
 */
package com.priberix.printassistant.model;

/**
 * 边距
 */
public class Margins {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public Margins(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}

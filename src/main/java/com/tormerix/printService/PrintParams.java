package com.tormerix.printService;

/**
 * Print settings of one queued item: font format (DataCollecter.FONT_*), align (LEFT/CENTER/RIGHT),
 * line space in dots, zoom, font type and whether the tail feed is left out.
 */
public class PrintParams {
    private int format;
    private int align;
    private int linespace;
    private int zoom = 0;
    private int fontType = 0;
    private boolean noFeed = false;

    public PrintParams(int format, int align, int linespace) {
        this.format = format;
        this.align = align;
        this.linespace = linespace;
    }

    public int getFormat() {
        return format;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public int getAlign() {
        return align;
    }

    public void setAlign(int align) {
        this.align = align;
    }

    public int getLinespace() {
        return linespace;
    }

    public void setLinespace(int linespace) {
        this.linespace = linespace;
    }

    public int getZoom() {
        return zoom;
    }

    public int getFontType() {
        return fontType;
    }

    public boolean isNoFeed() {
        return noFeed;
    }

    public PrintParams DeepClone() {
        PrintParams p = new PrintParams(format, align, linespace);
        p.zoom = zoom;
        p.fontType = fontType;
        p.noFeed = noFeed;
        return p;
    }
}

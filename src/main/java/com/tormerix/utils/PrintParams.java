package com.tormerix.utils;

/**
 * One item of a print job for JsonParse: type "txt", "jpg", "one-dimension" or "two-dimension",
 * its size level, content, position (0 left, 1 center, 2 right), bold and code height level.
 */
public class PrintParams {
    private String contentType;
    private int size;
    private String content;
    private int position;
    private boolean bold;
    private int height;

    public PrintParams(String contentType, int size, String content, int position, boolean bold, int height) {
        this.contentType = contentType;
        this.size = size;
        this.content = content;
        this.position = position;
        this.bold = bold;
        this.height = height;
    }

    public String getContentType() {
        return contentType;
    }

    public int getSize() {
        return size;
    }

    public String getContent() {
        return content;
    }

    public int getPosition() {
        return position;
    }

    public boolean getBold() {
        return bold;
    }

    public int getHeight() {
        return height;
    }
}

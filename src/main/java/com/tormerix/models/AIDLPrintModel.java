package com.tormerix.models;

import com.tormerix.printService.PrintJsonBean;

import org.json.JSONObject;

/**
 * One "spos" item for the PosPrinter path: text sizes are font points (levels 1/2/3 give 12/18/24),
 * code sizes are cut to a multiple of 8, and a code's content is the path of its generated bmp file.
 */
public class AIDLPrintModel extends PrintJsonBean {
    private final int index;
    private final int level;
    private String path = null;

    public AIDLPrintModel(JSONObject obj, int index) {
        super(obj);
        this.index = index;
        this.level = obj.optInt("size");
    }

    @Override
    public int getSize() {
        switch (getContentType()) {
            case CONTENTTYPE_TXT:
                switch (level) {
                    case 1:
                        return 12;
                    case 2:
                        return 18;
                    case 3:
                        return 24;
                    default:
                        return level;
                }
            case CONTENTTYPE_YWM:
            case CONTENTTYPE_EWM:
                return super.getSize() / 8 * 8;
            default:
                return super.getSize();
        }
    }

    @Override
    public int getHeight() {
        int height = super.getHeight();
        return height > 0 ? height : ONE_HEIGHT;
    }

    @Override
    public String getContent() {
        if (path == null) {
            if (getContentType() == CONTENTTYPE_YWM) {
                path = getYWMUrlPath(super.getContent(), getSize(), getHeight(), index);
            } else if (getContentType() == CONTENTTYPE_EWM) {
                path = getEWMUrlPath(super.getContent(), getSize(), index);
            } else {
                return super.getContent();
            }
        }
        return path;
    }
}

package com.tormerix.utils;

import android.graphics.Bitmap;
import android.os.Environment;

import com.tormerix.log.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 将位图保存为BMP文件（24位，供打印机读取）
 */
public class SaveBitmap {

    /** 保存到 /sdcard/com.android.cuppos_aidl/sign/sign/name */
    public static void saveBmp(Bitmap bmp, String name) {
        try {
            writeBmp(bmp, Environment.getExternalStorageDirectory().getPath() + "/com.android.cuppos_aidl/sign/sign/" + name);
        } catch (IOException e) {
            LogUtil.se(SaveBitmap.class, "saveBmp failed: " + e.getMessage());
        }
    }

    public static void writeBmp(Bitmap bmp, String path) throws IOException {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int rowSize = (w * 3 + 3) / 4 * 4;
        int imageSize = rowSize * h;
        byte[] data = new byte[54 + imageSize];
        data[0] = 'B';
        data[1] = 'M';
        putInt(data, 2, data.length);
        putInt(data, 10, 54);
        putInt(data, 14, 40);
        putInt(data, 18, w);
        putInt(data, 22, h);
        data[26] = 1;
        data[28] = 24;
        putInt(data, 34, imageSize);
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        // 行从下往上存放，每个像素按 B G R 顺序
        for (int y = 0; y < h; y++) {
            int offset = 54 + (h - 1 - y) * rowSize;
            for (int x = 0; x < w; x++) {
                int color = pixels[y * w + x];
                data[offset++] = (byte) color;
                data[offset++] = (byte) (color >> 8);
                data[offset++] = (byte) (color >> 16);
            }
        }
        File file = new File(path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }
}

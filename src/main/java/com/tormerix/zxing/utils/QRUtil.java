/*
 * Turns text into black-and-white barcode bitmaps with ZXing. CODE128 strips and square QR codes
 * both go through encode, which asks MultiFormatWriter for a BitMatrix and copies it pixel by
 * pixel into an ARGB_8888 Bitmap. The file variants build the same bitmap and pass it to
 * SaveBitmap under a fixed folder on external storage. There, an encode failure, which encode logs
 * and returns as null, becomes an IOException.
 */
package com.tormerix.zxing.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.tormerix.log.LogUtil;
import com.tormerix.printService.PrintJsonBean;
import com.tormerix.utils.SaveBitmap;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 一维码（CODE128）与二维码（QR）生成
 */
public class QRUtil {

    /** 一维码位图，高度不大于0时取默认高度 */
    public static Bitmap getBarcodeBMP(String content, int width, int height) {
        // Only the height gets a default. The width goes to the encoder unchanged.
        if (height <= 0) {
            height = PrintJsonBean.ONE_HEIGHT;
        }
        return encode(content, BarcodeFormat.CODE_128, width, height);
    }

    /**
     * One size serves as both width and height, so the requested area is square. The result is
     * null when encoding fails.
     */
    public static Bitmap createQRCode(String content, int size) {
        return encode(content, BarcodeFormat.QR_CODE, size, size);
    }

    public static void getBarcodeWriteFile(String content, int width, int height, String file) throws IOException {
        write(getBarcodeBMP(content, width, height), file);
    }

    public static void getRQWriteFile(String content, int size, String file) throws IOException {
        write(createQRCode(content, size), file);
    }

    private static void write(Bitmap bmp, String file) throws IOException {
        // encode reports failure as null, so the file methods throw here rather than passing null
        // on to the writer.
        if (bmp == null) {
            throw new IOException("No code bitmap for " + file);
        }
        // The file argument is appended to a fixed folder under the external storage root, so it
        // is a name inside that folder, not a full path.
        SaveBitmap.writeBmp(bmp, Environment.getExternalStorageDirectory().getPath() + "/com.android.cuppos_aidl/sign/sign/" + file);
    }

    private static Bitmap encode(String content, BarcodeFormat format, int width, int height) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
            // The hint has non-ASCII content encoded as UTF-8 bytes, for example Chinese text
            // inside a QR code.
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            BitMatrix matrix = new MultiFormatWriter().encode(content, format, width, height, hints);
            // The bitmap takes the matrix's own size, not the requested one, so any difference in
            // size between the two carries through to the image.
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Row-major layout: the module at column x, row y goes to index y * w + x,
                    // which matches setPixels with stride w. In a matrix 3 wide, (2, 1) lands at
                    // index 5.
                    pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bmp.setPixels(pixels, 0, w, 0, 0, w, h);
            return bmp;
        } catch (WriterException | IllegalArgumentException e) {
            LogUtil.se(QRUtil.class, "encode failed: " + e.getMessage());
            return null;
        }
    }
}

/*
 * Collects text and bitmaps with their print settings in two parallel lists that share one index.
 * doWork renders each item in order into raster bytes and pushes the blocks onto the shared
 * PrintStack, then pushes a null entry. All methods are synchronized on the instance, so items
 * added while doWork runs wait until it ends. Only clean empties the lists; doWork leaves them in
 * place.
 */
package com.tormerix.printService;

import android.graphics.Bitmap;

import com.tormerix.log.LogUtil;
import com.tormerix.print.DataCollecter;
import com.tormerix.services.ServiceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the text and images of a job in order; doWork turns them into raster blocks on PrintStack.
 */
public class PrintPrepareService {
    private final List<Object> contents = new ArrayList<Object>();
    private final List<PrintParams> params = new ArrayList<PrintParams>();

    public synchronized void clean() {
        contents.clear();
        params.clear();
    }

    public synchronized void addText(String text, PrintParams param) {
        contents.add(text);
        params.add(param);
    }

    public synchronized void addBitmap(Bitmap bmp, PrintParams param) {
        contents.add(bmp);
        params.add(param);
    }

    public synchronized void doWork() {
        for (int i = 0; i < contents.size(); i++) {
            Object content = contents.get(i);
            byte[] data = null;
            if (content instanceof Bitmap) {
                Bitmap bmp = (Bitmap) content;
                // An image wider than ONEPIXS is scaled to that width, with height H*ONEPIXS/W in
                // integer division. For example, an image twice as wide as ONEPIXS ends at half
                // its height.
                if (bmp.getWidth() > DataCollecter.ONEPIXS) {
                    bmp = Bitmap.createScaledBitmap(bmp, DataCollecter.ONEPIXS,
                            bmp.getHeight() * DataCollecter.ONEPIXS / bmp.getWidth(), true);
                }
                data = DataCollecter.getBmpPrintData(bmp, params.get(i));
            } else if (ServiceManager.getInstence().isPrintLibExist()) {
                data = DataCollecter.getTextPrintData((String) content, params.get(i));
            } else {
                LogUtil.se(getClass(), "No print library, text is skipped");
            }
            // Data shorter than ONELINE bytes is dropped. The line count is data.length / ONELINE,
            // so a trailing partial line is not counted.
            if (data != null && data.length >= DataCollecter.ONELINE) {
                PrintStack.getInstance().add(new PrintStackBean(data, data.length / DataCollecter.ONELINE));
            }
        }
        // The null entry follows the job's blocks even when nothing was rendered.
        PrintStack.getInstance().add(null);
    }
}

/*
 * Process-wide static list of print items shared by every caller. Each access is synchronized on
 * the class, so adds from several threads keep one order. getTask throws for an index outside
 * 0..size-1.
 */
package com.tormerix.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Queue of the items of the print job being prepared.
 */
public class AIDLPrintTaskManager {
    private static final List<AIDLPrintModel> tasks = new ArrayList<AIDLPrintModel>();

    public static synchronized void addTask(AIDLPrintModel task) {
        tasks.add(task);
    }

    public static synchronized int getTaskSize() {
        return tasks.size();
    }

    public static synchronized AIDLPrintModel getTask(int index) {
        return tasks.get(index);
    }

    public static synchronized void clearTask() {
        tasks.clear();
    }
}

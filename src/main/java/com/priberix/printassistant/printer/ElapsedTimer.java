/*
 * Records wall-clock start and stop instants, and reports the difference in milliseconds.
 */
package com.priberix.printassistant.printer;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * 计时器
 */
public class ElapsedTimer {
    private Date startTime = null;
    private Date endTime = null;
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public void start() {
        startTime = new Date(System.currentTimeMillis());
    }

    public void stop() {
        endTime = new Date(System.currentTimeMillis());
    }

    /**
     * Both start and stop must have been called first; otherwise this throws a
     * NullPointerException. If the clock moves, the result can be negative.
     */
    public long getElapsedMillis() {
        return endTime.getTime() - startTime.getTime();
    }
}

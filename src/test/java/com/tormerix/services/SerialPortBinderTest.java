/*
 * Robolectric tests for SerialPortBinder. One test runs the normal open, init, send, read and
 * close sequence and checks that the read returns exactly the bytes sent. The other checks the
 * failure cases: a zero baud rate, a read with nothing waiting, and calls made after close. In
 * each of these the call must throw an exception whose message names the cause.
 */
package com.tormerix.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SerialPortBinderTest {

    @Test
    public void opensInitsSendsReadsAndCloses() {
        SerialPortBinder port = new SerialPortBinder(RuntimeEnvironment.getApplication());
        assertTrue(port.open());
        assertTrue(port.init(115200, (byte) 8, (byte) 0, (byte) 1, false));
        byte[] data = {0x02, 0x10, (byte) 0xA5, 0x03};
        assertTrue(port.sendData(data));
        assertArrayEquals(data, port.readData(500));
        assertTrue(port.close());
    }

    @Test
    public void refusesWhenClosedBadSettingsOrNoData() {
        SerialPortBinder port = new SerialPortBinder(RuntimeEnvironment.getApplication());
        port.open();
        // A baud rate of 0 must make init throw, not just return false, because expectFailure
        // passes only when an exception carries the text.
        expectFailure(() -> port.init(0, (byte) 8, (byte) 0, (byte) 1, false), "ttyInit failed");
        long start = System.currentTimeMillis();
        // Nothing was sent, so the read has to wait out its 50 ms timeout before throwing. The
        // elapsed-time check below proves it did not give up early.
        expectFailure(() -> port.readData(50), "A serial port timeout");
        assertTrue(System.currentTimeMillis() - start >= 50);
        port.close();
        expectFailure(() -> port.sendData(new byte[]{1}), "Unopened serial port");
        // A second close on a port that is already closed must also throw.
        expectFailure(port::close, "Unopened serial port");
    }

    /**
     * Passes only if the call throws an exception whose message contains the given text; a normal
     * return fails the test. The AssertionError from fail() is an Error, not an Exception, so the
     * catch below does not swallow it.
     */
    private static void expectFailure(Runnable call, String message) {
        try {
            call.run();
            fail("no failure, expected " + message);
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }
}

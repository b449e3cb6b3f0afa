/*
 * Checks the ServiceManager singleton's lifecycle. Before init(context), the binder getters throw
 * AidlServiceException. After init, each of the ten getters returns a non-null binder, and
 * repeated getPrinter calls give the same object. forceinit then builds new binders from the
 * context it is passed and runs its callback before it returns.
 */
package com.tormerix.services;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import com.tormerix.exception.AidlServiceException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServiceManagerTest {

    @Test
    public void gettersRefuseBeforeInitThenHandOutTheBinders() throws Exception {
        // Clears the private static instence field by reflection, so the test starts from an
        // uninitialised manager whatever an earlier test left there.
        Field instance = ServiceManager.class.getDeclaredField("instence");
        instance.setAccessible(true);
        instance.set(null, null);
        ServiceManager manager = ServiceManager.getInstence();
        try {
            manager.getPrinter();
            fail("printer handed out before init");
        } catch (AidlServiceException expected) {
        }

        Context context = RuntimeEnvironment.getApplication();
        manager.init(context);
        PrinterBinder printer = manager.getPrinter();
        assertSame(printer, manager.getPrinter());
        assertNotNull(manager.getBeeper());
        assertNotNull(manager.getPinpad());
        assertNotNull(manager.getPboc());
        assertNotNull(manager.getCard());
        assertNotNull(manager.getScan());
        assertNotNull(manager.getSerialPort());
        assertNotNull(manager.getDeviceinfo());
        assertNotNull(manager.getLed());
        assertNotNull(manager.getGPS());
        assertSame(manager, ServiceManager.getInstence());

        // The one-element array lets the lambda record that the callback ran, since a lambda can
        // only capture effectively final locals.
        final boolean[] done = new boolean[1];
        // the stored context was lost: forceinit builds the binders with the one it is given
        ReflectionHelpers.setField(manager, "androidContext", null);
        manager.forceinit(context, () -> done[0] = true);
        assertTrue(done[0]);
        // forceinit must replace the binders instead of keeping them, so the printer fetched
        // before it is no longer returned.
        assertNotSame(printer, manager.getPrinter());
        assertSame(context, ReflectionHelpers.getField(manager.getScan(), "androidContext"));
    }
}

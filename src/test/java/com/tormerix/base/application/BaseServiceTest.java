/*
 * Checks BaseService's argument validators at their limits, its SDK version check against the
 * terminal's reported version, and AppUtil's system property access and firmware version
 * comparison. The validators throw IllegalArgumentException for a null value, a value below a
 * minimum or above a maximum, an unequal value or a value missing from a list. The SDK check
 * throws AidlServiceException.
 */
package com.tormerix.base.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.tormerix.define.GlobalDef;
import com.tormerix.exception.AidlServiceException;
import com.tormerix.utils.AppUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseServiceTest {
    private final BaseService service = new BaseService();

    /**
     * Requires the exact exception class, so a subclass fails the assertEquals. If nothing is
     * thrown, fail is reached, and its AssertionError is not a RuntimeException, so it is not
     * caught here.
     */
    private static void assertThrows(Class<? extends RuntimeException> type, Runnable r) {
        try {
            r.run();
        } catch (RuntimeException e) {
            assertEquals(type, e.getClass());
            return;
        }
        fail("expected " + type.getSimpleName());
    }

    @Test
    public void argumentChecksPassAtTheLimitsAndThrowBeyond() {
        service.validateNull("x", "data");
        // Bounds are inclusive: 0 passes a minimum of 0 and 60 passes a maximum of 60, while -1
        // and 61 throw below.
        service.validateMinNumber(0, "time", 0);
        service.validateMaxNumber(60, "area", 60);
        service.validateEqual(32, "key.length()", 32);
        // 6 is in GlobalDef.keyTypes and 7 is not.
        service.validateInclude(6, "keyType", GlobalDef.keyTypes);
        assertThrows(IllegalArgumentException.class, () -> service.validateNull(null, "listener"));
        assertThrows(IllegalArgumentException.class, () -> service.validateMinNumber(-1, "time", 0));
        assertThrows(IllegalArgumentException.class, () -> service.validateMaxNumber(61, "area", 60));
        assertThrows(IllegalArgumentException.class, () -> service.validateEqual(16, "key.length()", 32));
        assertThrows(IllegalArgumentException.class, () -> service.validateInclude(7, "keyType", GlobalDef.keyTypes));
    }

    @Test
    public void sdkVersionIsComparedWithTheTerminals() {
        // the terminal stand-in reports 2.1.36_20171110
        service.validateSdkVersion("2.1.26_20170608");
        service.validateSdkVersion("2.0.17_20161222");
        service.validateSdkVersion("2.1.36_20171110");
        // The same version 2.1.36 with a later date throws, and so does a higher version with an
        // earlier date. So the version part is compared first and the date part decides among
        // equal versions.
        assertThrows(AidlServiceException.class, () -> service.validateSdkVersion("2.1.36_20180101"));
        assertThrows(AidlServiceException.class, () -> service.validateSdkVersion("2.2.0_20170101"));
    }

    @Test
    public void systemPropertiesAndSpFirmwareVersion() {
        // getProp returns the given default until the property is set, and setProp makes the new
        // value readable back.
        assertEquals("dflt", AppUtil.getProp("ro.scan.ifscanservicesupport", "dflt"));
        AppUtil.setProp("ro.scan.ifscanservicesupport", "true");
        assertEquals("true", AppUtil.getProp("ro.scan.ifscanservicesupport", "dflt"));
        // ifSpVersionDown356 is true up to and including 3.5.6 and accepts a V prefix and an
        // underscore date suffix.
        assertTrue(AppUtil.ifSpVersionDown356("3.5.6"));
        assertTrue(AppUtil.ifSpVersionDown356("V3.4.9_20170101"));
        assertFalse(AppUtil.ifSpVersionDown356("3.5.7"));
        assertFalse(AppUtil.ifSpVersionDown356("4.0"));
    }
}

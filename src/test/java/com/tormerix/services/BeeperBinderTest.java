package com.tormerix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import com.pos.sdk.accessory.PosAccessoryManager;
import com.tormerix.utils.GlobalTransData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BeeperBinderTest {

    @Test
    public void beepsWithTimeAndFrequency() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GlobalTransData.getInstance().init(context);
        BeeperBinder beeper = new BeeperBinder(context);
        assertEquals(PosAccessoryManager.getDefault().getSpVersion(), GlobalTransData.getInstance().spVersion);

        beeper.beep(300, 2700, 5);
        assertEquals(300, PosAccessoryManager.getDefault().lastBeepTime);
        assertEquals(2700, PosAccessoryManager.getDefault().lastBeepFrequency);

        try {
            beeper.beep(100, 2000, -1);
            fail("negative volume accepted");
        } catch (IllegalArgumentException expected) {
            assertEquals(300, PosAccessoryManager.getDefault().lastBeepTime);
        }
    }
}

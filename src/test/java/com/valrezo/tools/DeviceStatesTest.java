/*
 * Checks how DeviceStates.current classifies the primary storage volume under Robolectric. A
 * mounted, non-removable volume counts as internal storage with no SD card. Once the same volume
 * is marked removable, it is reported as the SD card instead.
 */
package com.valrezo.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceStatesTest {

    /** The primary volume is internal storage unless removable; a redirected path keeps its volume root. */
    @Test
    public void primaryVolumeIsInternalUnlessRemovable() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String volume = Environment.getExternalStorageDirectory().getAbsolutePath();

        DeviceStates.DeviceState in = DeviceStates.current();
        assertTrue(in.hasInternal());
        assertFalse(in.hasSdCard());
        // setSecondPath changes only the internal path: the base stays the volume root, and
        // resolvePath still builds Android/data/<package>/files under it.
        in.setSecondPath("/redirected");
        assertEquals("/redirected", in.getInternalPath());
        assertEquals(volume, in.getInternalBase());
        assertEquals(volume + "/Android/data/pkg/files", in.resolvePath("pkg"));
        // With no SD card, resolving an SD path gives null.
        assertNull(in.resolveSdPath("pkg"));

        // A new DeviceState is taken after the change; the volume path stays the same, and only
        // its classification moves to SD card.
        ShadowEnvironment.setExternalStorageRemovable(Environment.getExternalStorageDirectory(), true);
        DeviceStates.DeviceState sd = DeviceStates.current();
        assertTrue(sd.hasSdCard());
        assertFalse(sd.hasInternal());
        assertEquals(volume, sd.getSdCardVolumePath());
    }
}

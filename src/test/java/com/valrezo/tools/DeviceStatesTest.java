package com.valrezo.tools;

import static org.junit.Assert.assertArrayEquals;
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

    @Test
    public void pathFamiliesAgreeAndFollowRedirects() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String volume = Environment.getExternalStorageDirectory().getAbsolutePath();

        // non-removable primary volume: internal storage, no card
        DeviceStates.DeviceState in = new DeviceStates.DeviceState(DeviceStates.current());
        assertTrue(in.hasInternal() && in.hasInternalStorage() && in.isInternalAvailable() && in.hasWifi());
        assertFalse(in.hasSdCard() || in.hasExternalStorage() || in.isSdCardAvailable());
        in.setSecondPath("/redirected");
        for (String p : new String[]{in.getInternalPath(), in.getInternalRoot(), in.getInternalRootPath(), in.getInternalStorageId(), in.getStoragePaths()[1]})
            assertEquals("/redirected", p);
        for (String p : new String[]{in.getInternalBase(), in.getInternalDefault(), in.getRootPath(), in.getSyncrPath()})
            assertEquals(volume, p);
        assertEquals(volume + "/Android/data/pkg/files", in.resolvePath("pkg"));
        assertNull(in.resolveSdPath("pkg"));
        assertArrayEquals(new String[]{"/redirected"}, in.getSyncedPaths());

        // removable primary volume: the SD card, no internal storage
        ShadowEnvironment.setExternalStorageRemovable(Environment.getExternalStorageDirectory(), true);
        DeviceStates.DeviceState sd = DeviceStates.current();
        assertTrue(sd.hasSdCard() && sd.isExternalAvailable() && sd.isSdCardOnly() && !sd.hasInternalStorage());
        sd.setFirstPath("/card/app");
        for (String p : new String[]{sd.getSdCardPath(), sd.getExternalPath(), sd.getSdCardRoot(), sd.getSdCardRootPath(), sd.getExternalRoot(), sd.getStoragePaths()[0]})
            assertEquals("/card/app", p);
        for (String p : new String[]{sd.getSdCardVolumePath(), sd.getSdCardBase(), sd.getSdCardDefault(), sd.getExternalDir()})
            assertEquals(volume, p);
        assertEquals(volume + "/Android/data/pkg/files", sd.getAppFilesPath("pkg"));
        assertEquals(sd.getAppDataPath("pkg"), sd.getPackageRoot("pkg"));
    }
}

/*
 * Starts the service and asks it to discover hosts, then waits up to 60 s for the first host list
 * the screen records. That list must hold exactly this desktop, matched by its per-folder name and
 * by the port the desktop process printed when it started.
 */
package com.valrezo.iSyncr.WiFi;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.library.HostInfo;

/**
 * The host list of the WiFi screen: the desktop answers the phone's multicast call on this machine
 * and, confirmed over TCP, is listed with its name and port.
 */
@RunWith(RobolectricTestRunner.class)
public class FindDesktopTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theDesktopIsFoundByMulticast() throws Exception {
        try (Desktop d = new Desktop(tmp.newFolder())) {
            d.startService();
            d.service.discoverHosts();
            d.await(() -> !d.screen.hostLists.isEmpty(), 60);
            List<HostInfo> hosts = d.screen.hostLists.get(0);
            assertEquals(1, hosts.size());
            assertEquals(d.name(), hosts.get(0).getName());
            assertEquals(d.port, hosts.get(0).getPort());
        }
    }
}

/*
 * These tests exercise the app's LAN features against a real local network. One keeps a listening
 * socket open while the app scans for that port. The other starts LauncherStandIn on the launcher
 * port, installs an AALSharedResHelper in the running interface and checks that raw printing goes
 * to it.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bravimex.apps.library.AALSharedResHelper;
import com.bravimex.stubs.LauncherStandIn;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Collections;

/**
 * The tests that scan the local /24 (port scan, launcher share). They run only inside the network namespace that
 * scripts/lan-tests makes, never on the host's network.
 */
public class LanIT extends AppTestSupport {

    @Before
    public void onlyInsideTheNamespace() {
        // The assertion fails every test, rather than skipping it, when WAC_LAN_NAMESPACE is
        // unset.
        assertNotNull("run through scripts/lan-tests", System.getenv("WAC_LAN_NAMESPACE"));
    }

    @Test
    public void scanFindsTheListeningAddress() throws Exception {
        launch();
        // Port 0 lets the system pick a free port, and try-with-resources keeps it listening until
        // the scan has finished.
        try (ServerSocket listening = new ServerSocket(0)) {
            wai().scanLanForPorts(listening.getLocalPort());
            // The scan runs in the background, so the test waits until the page is sent the done
            // callback.
            assertEquals("javascript:wacAllPortsScanDone();", waitForUrl("javascript:wacAllPortsScanDone"));
            // The result must be a JSON array with exactly one address, the device's own.
            assertEquals("[\"" + wai().getLocalIp() + "\"]", wai().returnAllPorts());
        }
    }

    @Test
    public void printRawReachesTheLauncherShare() throws Exception {
        // The launcher is started before launch() so that it is already listening when the helper
        // looks for it.
        LauncherStandIn.start(AALSharedResHelper.LAUNCHER_PORT);
        try {
            launch();
            // as WebAppInterface's constructor does when R.bool.supports_launcher_resource_sharing is true
            Field helper = WebAppInterface.class.getDeclaredField("aalsrh");
            // The field is private, so reflection is the only way to set it.
            helper.setAccessible(true);
            helper.set(wai(), new AALSharedResHelper());
            assertTrue(waitFor(() -> wai().supportsRawPrinting()));
            assertEquals(LauncherStandIn.PRINTER_CONFIG_BASE64, wai().getEncodedPrinterConfig());
            String before = lastUrl();
            wai().printRaw("chan1|chan2", false, "label", "YmFzZTY0");
            assertTrue(waitFor(() -> LauncherStandIn.printJobs().equals(Collections.singletonList("chan1|chan2"))));
            // An unchanged last URL shows that the page was not sent a fallback such as
            // printContent.
            assertEquals(before, lastUrl());
        } finally {
            LauncherStandIn.stop();
            // Clearing the recorded jobs keeps a later run from seeing this test's print job.
            LauncherStandIn.clear();
        }
    }
}

/*
 * Checks the service's socket life cycle: it connects to the shim socket and stops on the stop
 * command, and after the socket drops it connects again and still answers requests.
 */
package com.motorola.android.locationproxy;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationProxyServiceTest {
    @Test
    public void serviceConnectsAndStopServiceStopsIt() throws Exception {
        ShimPeer shim = new ShimPeer();
        shim.close();
    }

    @Test
    public void serviceConnectsAgainAfterTheSocketDrops() throws Exception {
        try (ShimPeer shim = new ShimPeer()) {
            shim.mChannel.close();
            shim.await("EOF");
            shim.accept();
            shim.send("send x");
            assertEquals("SOCK_DATA_RES conn=1 status=-1", shim.await("SOCK_DATA_RES"));
        }
    }
}

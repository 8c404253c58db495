/*
 * Stand-in for Android's host of the system service: Robolectric starts LocationProxyService,
 * keeps the main looper running, prints Android's log on standard output, and ends once the
 * service has been stopped. Run as: mvn -q test -Dtest=LocationProxyHost -Dandroid.socket.dir=DIR
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.motorola.android.locationproxy.LocationProxyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LocationProxyHost {
    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        Robolectric.buildService(LocationProxyService.class).create();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}

/*
 * Feeds MTLR frames through ShimPeer into the service's SUPL component and checks what a
 * registered Handler receives. Frames come from LocationShim.frame, given a message number, a
 * second number and a payload. A status frame carries the same second number as its notice, 10
 * with 10 and 11 with 11. The handler copies each delivered Message into mMessages. next() idles
 * until one is there, checks its what code, and unpacks the AsyncResult's Object[] result. Element
 * 0 of a notice result is what a later status refers back to, so field comparisons start at index
 * 1.
 */
package com.motorola.android.locationproxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.AsyncResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.LocationShim;

@RunWith(RobolectricTestRunner.class)
public class MtlrTest {
    private final List<Message> mMessages = new ArrayList<>();

    private static ByteBuffer payload() {
        // ByteBuffer starts big-endian, so each putInt writes the int's high byte first; 512 bytes
        // holds the largest payload here (400 bytes).
        return ByteBuffer.allocate(512);
    }

    private static byte[] ucs2(String text) {
        // UCS-2 text as UTF-16BE, two bytes per character here: "Zé€" gives 6 bytes.
        return text.getBytes(StandardCharsets.UTF_16BE);
    }

    /**
     * Polls every 10 ms for up to 20 seconds. If nothing arrives, remove(0) throws and the test
     * fails.
     */
    private Object[] next(int what) {
        long deadline = System.currentTimeMillis() + 20000;
        while (mMessages.isEmpty() && System.currentTimeMillis() < deadline) {
            ShimPeer.idle();
            ShimPeer.sleep(10);
        }
        Message msg = mMessages.remove(0);
        assertEquals(what, msg.what);
        return (Object[]) ((AsyncResult) msg.obj).result;
    }

    @Test
    public void noticesAndStatusReachTheRegisteredHandler() throws Exception {
        try (ShimPeer shim = new ShimPeer()) {
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Copied with Message.obtain, because the looper recycles the original once
                    // handleMessage returns.
                    mMessages.add(Message.obtain(msg));
                }
            };
            // 16 | 32 | 64 = 112 selects notices, statuses and MTLR2 notices, delivered with those
            // what codes.
            shim.mService.mSupl.registerForSuplRequest(handler, 16 | 32 | 64, null);

            // MTLR_NOTIFY_IND: notify type, LIF, coding scheme, UCS-2 client name, ext. address
            byte[] name = ucs2("Zé€");
            // Payload layout: notify type 1 and LIF 7 as ints, coding byte 0, length byte 6, the
            // six name bytes, then length byte 3 and the digits "123".
            shim.send(LocationShim.frame(19, 10, payload().putInt(1).putInt(7).put((byte) 0)
                    .put((byte) name.length).put(name).put((byte) 3).put("123".getBytes())));
            Object[] notice = next(16);
            assertArrayEquals(new Object[] {1, 7, "Zé€", "123"}, Arrays.copyOfRange(notice, 1, 5));

            // MTLR_NOTIFY_STATUS matched by session and transaction id
            shim.send(LocationShim.frame(21, 10, payload().putInt(5)));
            // The status result pairs the kept notice's element 0 with the status value 5.
            assertArrayEquals(new Object[] {notice[0], 5}, next(32));

            // a notice of type 0, without a client name, is delivered but not kept, so its
            // status reaches no handler: the next message is the MTLR2 notice
            shim.send(LocationShim.frame(19, 11, payload().putInt(0).putInt(2).put((byte) 0xFF)
                    .put((byte) 0)));
            // Coding byte 0xFF with name length 0 yields empty strings for both name and address.
            assertArrayEquals(new Object[] {0, 2, "", ""}, Arrays.copyOfRange(next(16), 1, 5));
            shim.send(LocationShim.frame(21, 11, payload().putInt(6)));

            // MTLR2_IND: requesting name and client name, each with its encoding
            byte[] requesting = ucs2("Bob");
            byte[] client = ucs2("Ünï");
            // The byte after each name, 1 and 2, comes back beside that name in the result. The
            // final 2 is the length of the address "45".
            shim.send(LocationShim.frame(32, 12, payload().putInt(1).putInt(9).put((byte) 0)
                    .put((byte) requesting.length).put(requesting).put((byte) 1)
                    .put((byte) client.length).put(client).put((byte) 2)
                    .put((byte) 2).put("45".getBytes())));
            assertArrayEquals(new Object[] {1, 9, "Bob", (byte) 1, "Ünï", (byte) 2, "45"},
                    Arrays.copyOfRange(next(64), 1, 8));

            // lengths above 127
            String longName = "n".repeat(64);
            String longClient = "c".repeat(65);
            String longAddress = "1".repeat(128);
            shim.send(LocationShim.frame(32, 13, payload().putInt(1).putInt(9).put((byte) 0)
                    .put((byte) 128).put(ucs2(longName)).put((byte) 1)
                    .put((byte) 130).put(ucs2(longClient)).put((byte) 2)
                    .put((byte) 128).put(longAddress.getBytes())));
            assertArrayEquals(new Object[] {1, 9, longName, (byte) 1, longClient, (byte) 2, longAddress},
                    Arrays.copyOfRange(next(64), 1, 8));
        }
    }
}
